/*
 * Collects one OtaFileEntry per file element and the paraVersion of the filelist element while a
 * SAX parser walks the document. Read the getters after parsing ends. Elements with other names
 * are ignored.
 */
package com.huawei.perrier.ota.base.network;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * SAX handler for filelist.xml, the update server's description of a firmware package:
 * <pre>
 * &lt;filelist paraVersion="VERSION"&gt;
 *     &lt;file spath="NAME.zip" dpath="NAME.zip" operation="update" md5="HEX" size="BYTES"/&gt;
 * &lt;/filelist&gt;
 * </pre>
 */
public class FileListParser extends DefaultHandler {
    private final List<OtaFileEntry> files = new ArrayList<>();
    private String paraVersion;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        // localName is empty when the parser is not namespace-aware, so the qualified name is used
        // in that case.
        String name = localName.isEmpty() ? qName : localName;
        if ("filelist".equals(name)) {
            // A second filelist element would overwrite the version read from the first.
            paraVersion = attributes.getValue("paraVersion");
        } else if ("file".equals(name)) {
            // A missing or non-numeric size makes Integer.parseInt throw NumberFormatException,
            // which ends the parse. Other missing attributes are stored as null.
            files.add(new OtaFileEntry(attributes.getValue("spath"), attributes.getValue("dpath"),
                    attributes.getValue("operation"), attributes.getValue("md5"),
                    Integer.parseInt(attributes.getValue("size"))));
        }
    }

    public List<OtaFileEntry> getFiles() {
        return files;
    }

    public String getParaVersion() {
        return paraVersion;
    }
}
