/*
 * Writes a list of Maven dependencies to an XML file with a single <dependencies> root, using a
 * StAX stream writer. The public method opens the file and writes each dependency's fields through
 * the leaf-tag helper. It then flushes and closes the stream writer and the file writer in turn.
 */
package com.atlassian.roz.maven.plugin.util;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.Exclusion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XmlGenerator {
    private final static Logger log = LoggerFactory.getLogger(XmlGenerator.class);

    /**
     * Emits one leaf element holding text. The stream writer escapes characters such as < and & in
     * the content.
     */
    private static void writeXmlTag(XMLStreamWriter writer, String tagName, String tagcontent) throws XMLStreamException {
        writer.writeStartElement(tagName);
        writer.writeCharacters(tagcontent);
        writer.writeEndElement();
    }

    /**
     * Writes a flat <dependencies> list in the given order. Management entries carry version and
     * exclusions, while plain entries carry scope instead. Failures are logged and swallowed, so
     * callers get no exception. Synchronized, so executions running in parallel modules, which
     * write the same module files, write each file whole, one after another.
     */
    public static synchronized void generateDependenciesXml(String filename, List<Dependency> sortedDependencies, boolean isManagementSection) {
        try {
            // FileOutputStream creates or truncates the file. If the parent directory is missing,
            // it throws FileNotFoundException, which the IOException branch below catches.
            Writer writer = new PrintWriter(new FileOutputStream(filename));
            XMLOutputFactory outputFactory = XMLOutputFactory.newInstance();
            XMLStreamWriter streamWriter = outputFactory.createXMLStreamWriter(writer);


            streamWriter.writeStartElement("dependencies");
            for (Dependency dep : sortedDependencies) {
                streamWriter.writeStartElement("dependency");
                {
                    XmlGenerator.writeXmlTag(streamWriter, "groupId", dep.getGroupId());
                    XmlGenerator.writeXmlTag(streamWriter, "artifactId", dep.getArtifactId());
                    if (isManagementSection) {
                        XmlGenerator.writeXmlTag(streamWriter, "version", dep.getVersion());
                        // Writes the exclusions block only when there is at least one exclusion,
                        // so no empty exclusions element is written.
                        if (dep.getExclusions().size() > 0) {
                            streamWriter.writeStartElement("exclusions");
                            {
                                for (Exclusion ex : dep.getExclusions()) {
                                    streamWriter.writeStartElement("exclusion");
                                    {
                                        XmlGenerator.writeXmlTag(streamWriter, "groupId", ex.getGroupId());
                                        XmlGenerator.writeXmlTag(streamWriter, "artifactId", ex.getArtifactId());
                                    }
                                    streamWriter.writeEndElement();
                                }
                            }
                            streamWriter.writeEndElement();
                        }
                    } else {
                        // A null or empty scope falls back to "compile", Maven's default. For
                        // example, a dependency with no scope set is written as
                        // <scope>compile</scope>.
                        final String scope = StringUtils.isEmpty(dep.getScope()) ? Scope.SCOPE_COMPILE.getName() : dep.getScope();
                        XmlGenerator.writeXmlTag(streamWriter, "scope", scope);
                    }
                }
                streamWriter.writeEndElement();
            }
            streamWriter.writeEndElement();


            // No writeStartDocument call is made, so the file has no XML declaration.
            // writeEndDocument closes any element still left open.
            streamWriter.writeEndDocument();

            // Flushing before close pushes buffered events into the underlying writer before it is
            // closed.
            streamWriter.flush();
            streamWriter.close();
            // XMLStreamWriter.close() does not close the underlying writer
            writer.close();
        } catch (XMLStreamException | IOException e) {
            // Errors are only logged and printed, and the method returns normally. A file that was
            // partly written stays on disk.
            log.error("Something went wrong while trying to write dependencies into an xml file", e);
            e.printStackTrace();
        }
    }
}
