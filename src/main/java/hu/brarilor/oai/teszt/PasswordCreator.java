/*
 * Prints what Utils.sha1 returns for two sample strings, each shown beside its input.
 */
package hu.brarilor.oai.teszt;

import hu.brarilor.oai.Utils;

import java.security.NoSuchAlgorithmException;

public class PasswordCreator {

    public static void main(String[] args) throws NoSuchAlgorithmException {
        System.out.println("qwerty: " + Utils.sha1("qwerty"));
        System.out.println("qwert: " + Utils.sha1("qwert"));
    }

}
