// 12. unused: the unused compile dependency only; the used one and the unused test one are left out
def unused = new File(basedir, 'unused.txt').text
assert unused.contains('artifactId=commons-io')
assert !unused.contains('commons-text') && !unused.contains('junit')

// 11. undeclared: the transitively used artifact with a snippet to paste; the build failed (invoker.properties)
def undeclared = new File(basedir, 'undeclared.txt').text
assert undeclared.contains('Module analysis uses these dependencies but gets them only transitively')
assert undeclared.contains('''    <dependency>
        <groupId>org.apache.commons</groupId>
        <artifactId>commons-lang3</artifactId>
        <!--<version>3.12.0</version>-->
    </dependency>''')
assert !undeclared.contains('commons-text') && !undeclared.contains('commons-io')
return true
