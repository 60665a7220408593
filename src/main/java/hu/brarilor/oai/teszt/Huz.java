/*
 * Estimates by simulation how often one of two distinct random picks out of three hits a random
 * target, as a percentage over 100,000,000 trials.
 */
package hu.brarilor.oai.teszt;

import java.util.Random;

public class Huz {
    
    Random rnd = new Random();
    
    private boolean huz(){
        int c = rnd.nextInt(3);
        int h1 = rnd.nextInt(3);
        if (h1 == c) return true;
            
        // The redrawn second pick hits with chance 1/2, so 1/3 + 2/3 × 1/2 gives about 66.67.
        int h2 = rnd.nextInt(3);
        while (h2 == h1) h2 = rnd.nextInt(3);
        
        return h2 == c;
    }

    public static void main(String[] args) {
        Huz h = new Huz();
        
        int i = 0;
        int j = 0;
        
        while ( i < 100000000 ) {
            if ( h.huz() ) j++;
            i++;
        }
        
        System.out.println((double)j/i * 100.0);
    }
}
