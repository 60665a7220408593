/*
 * Builds two small XML documents with dom4j and prints each as text. login assembles a fixed login
 * answer by hand. msd sets all six date bounds of a ManSchemaData to the current time and lets its
 * createXML fill a listSchemas root. main runs the two in turn, and they share no state.
 */
package hu.brarilor.oai.teszt;

import hu.brarilor.oai.view.ManSchemaData;

import java.util.Date;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;

public class DomTeszt {

    private static void login() {
        DocumentFactory factory = new DocumentFactory();
        Document outDoc = factory.createDocument();
        // The children are created first and attached to login below, printing
        // <login><result>1</result><sessionID>ssdsdsdsdsds</sessionID></login>.
        org.dom4j.Element resultElement = factory.createElement("result");
        resultElement.setText("1");
        
        org.dom4j.Element sessionIdElement = factory.createElement("sessionID");
        sessionIdElement.setText("ssdsdsdsdsds");
        
        org.dom4j.Element loginElement = factory.createElement("login");
        loginElement.add(resultElement);
        loginElement.add(sessionIdElement);
        
        outDoc.setRootElement(loginElement);
        System.out.println(outDoc.asXML());
    }
    
    private static void msd() {
        ManSchemaData msd = new ManSchemaData();
        DocumentFactory factory = new DocumentFactory();
        Document outDoc = factory.createDocument();
        org.dom4j.Element root = factory.createElement("listSchemas");
        msd.setCreationStart(new Date());
        msd.setCreationEnd(new Date());
        msd.setModificationStart(new Date());
        msd.setModificationEnd(new Date());
        msd.setDeletionStart(new Date());
        msd.setDeletionEnd(new Date());
        msd.createXML(root);
        outDoc.setRootElement(root);
        // dom4j element(name) returns null when root has no such child, so this prints null unless
        // createXML added one.
        System.out.println(root.element("unknownElement"));
        System.out.println(outDoc.asXML());
    }
    
    public static void main(String[] args) {
        login();
        msd();
    }

}
