// Sections of a report file: [module, message] pairs between the report delimiters
def sections = { String name ->
    def text = new File(basedir, name).text
    (text =~ /(?s)-{72}\n([\w-]+)\n-{72}\n(.*?)\n-{72}/).collect { [it[1], it[2]] }
}
def report = sections('report.txt')
def found = { String module, String... texts -> report.any { s -> s[0] == module && texts.every { s[1].contains(it) } } }

// 1. different versions at the top aggregator, each module once, the nested one included
assert found('root', 'commons-io:commons-io is used with different versions', '\t2.9.0 in mod-c\n',
        '\t2.11.0 in root (dependency management section), ', 'org.apache.commons:commons-lang3', '\t3.11 in mod-a\n')
// 2. own dependencyManagement differing from the parent's
assert found('mod-b', 'Module mod-b has a dependencyManagement section of its own')
assert !found('mod-a', 'dependencyManagement section of its own')
// 3. pom module with dependencies of its own
assert found('grp', 'The pom-packaged module grp declares dependencies of its own')
// 4, 5. management entries without version, with scope
assert found('root', 'without a version', 'artifactId=commons-collections4')
assert found('root', 'set a scope', 'artifactId=junit')
// 6. unmanaged, but neither the project's own group nor the configured exclusion
assert found('mod-a', 'no dependencyManagement entry manages', 'artifactId=commons-codec')
assert !found('mod-a', 'no dependencyManagement entry manages', 'com.example.it')
assert !new File(basedir, 'report.txt').text.contains('commons-logging')
// 7, 8. redefined versions and exclusions
assert found('mod-a', 'version is redefined', 'artifactId=commons-lang3, version=3.11')
assert found('mod-c', 'version is redefined', 'artifactId=commons-io, version=2.9.0')
assert found('mod-b', 'exclusions are redefined', 'artifactId=junit')

// 9. roz.basics.fail: the root's findings are written, then the build stops
def failed = sections('fail.txt')
assert failed.any { it[0] == 'root' } && !failed.any { it[0] == 'mod-a' }

// 10. metrics mode: counts in the default file of the working directory
def metrics = new File(basedir, 'dependency_validation_metrics.txt').readLines().sort()
assert metrics == [
        'grp: dependencyManagement entries with a scope: 1',
        'mod-a: dependencyManagement entries with a scope: 1',
        'mod-a: managed dependencies with a redefined version: 1',
        'mod-a: unmanaged dependencies: 1',
        'mod-b: dependencyManagement entries with a scope: 1',
        'mod-b: managed dependencies with redefined exclusions: 1',
        'mod-c: dependencyManagement entries with a scope: 1',
        'mod-c: managed dependencies with a redefined version: 1',
        'root: dependencies used with different versions: 2',
        'root: dependencyManagement entries with a scope: 1']

// 13. generate-xml: sorted management section and one file per module, nested ones included
def dep = { g, a, tail -> "<dependency><groupId>$g</groupId><artifactId>$a</artifactId>$tail</dependency>" }
assert new File(basedir, 'dependency_management_section.xml').text == '<dependencies>' +
        dep('commons-io', 'commons-io', '<version>2.11.0</version>') +
        dep('junit', 'junit', '<version>4.13.2</version>') +
        dep('org.apache.commons', 'commons-collections4', '<version></version>') +
        dep('org.apache.commons', 'commons-lang3', '<version>3.12.0</version>') + '</dependencies>'
def compile = '<scope>compile</scope>'
assert new File(basedir, 'mod-a.txt').text == '<dependencies>' +
        dep('com.example.it', 'grp', compile) +
        dep('commons-codec', 'commons-codec', compile) +
        dep('commons-io', 'commons-io', compile) +
        dep('commons-logging', 'commons-logging', compile) +
        dep('org.apache.commons', 'commons-lang3', compile) +
        dep('junit', 'junit', '<scope>test</scope>') + '</dependencies>'
assert new File(basedir, 'mod-c.txt').text == '<dependencies>' + dep('commons-io', 'commons-io', compile) + '</dependencies>'
return true
