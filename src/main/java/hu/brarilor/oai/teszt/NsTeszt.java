/*
 * Reads two XML files from fixed paths and clears the second root's attributes. It then passes
 * that root to Utils.setNSPrefix with "nds" and nests it under record/content of the first root,
 * printing the merged document.
 */
package hu.brarilor.oai.teszt;

import hu.brarilor.oai.Utils;

import java.io.File;
import java.util.Collections;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

public class NsTeszt {

    public static void main(String[] args) throws Throwable {
        
        SAXReader reader = new SAXReader();
        Document doc1 = reader.read(new File("D:\\munka\\oai\\java-oai\\test-ns.xml"));
        Document doc2 = reader.read(new File("D:\\munka\\oai\\java-oai\\test-ns2.xml"));
        
        org.dom4j.Element root2 = doc2.getRootElement();
        root2.setAttributes(Collections.EMPTY_LIST);
        Utils.setNSPrefix(root2, "nds");
        // The first root needs a record child holding a content child; element() returns null
        // otherwise.
        doc1.getRootElement().element("record").element("content").add(root2);
        
        System.out.println(doc1.asXML());
        
    }
}
