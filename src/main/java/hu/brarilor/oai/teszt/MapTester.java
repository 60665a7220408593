/*
 * Times put, get and remove on a Map implementation with 100,000 entries and prints the three
 * totals in seconds. The constructor makes the key/value pairs and shuffles them into three
 * separate orders for adding, looking up and removing, then runs teszt. main does this for a
 * presized HashMap and then a TreeMap.
 */
package hu.brarilor.oai.teszt;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class MapTester {
    
    private static final int MAP_SIZE = 100000;
    
    private Element[] add = new Element[MAP_SIZE];
    private Element[] remove = new Element[MAP_SIZE];
    private Element[] get = new Element[MAP_SIZE];

    private Map map;
    
    /**
     * Each of three rounds adds all entries, looks each up and removes all, so the map is empty
     * again when the next round starts. Times are summed, so each printed figure covers 300,000
     * calls.
     */
    private void teszt() {
        long ta = 0, tg = 0, tr = 0;
        
        for (int j=0; j<3; j++) {
            long t0 = System.currentTimeMillis();
            for (int i=0; i<MAP_SIZE; i++) {
                Element e = add[i];
                map.put(e.getKey(), e.getValue());
            }
            ta += System.currentTimeMillis() - t0;
            t0 = System.currentTimeMillis();
            for (int i=0; i<MAP_SIZE; i++) {
                Element e = get[i];
                map.get(e.getKey());
            }
            
            tg += System.currentTimeMillis() - t0;
            t0 = System.currentTimeMillis();
            for (int i=0; i<MAP_SIZE; i++) {
                Element e = remove[i];
                map.remove(e.getKey());
            }
            tr += System.currentTimeMillis() - t0;
        }
        System.out.println("Add: " + ta/1000.0);
        System.out.println("Get: " + tg/1000.0);
        System.out.println("Remove: " + tr/1000.0);
    }

    public MapTester(Map m) {
        map = m;
        System.out.println("gen");
        Vector v = new Vector();
        for (int i=0; i<MAP_SIZE; i++) {
            // Keys are base-4 strings of i, e.g. 5 gives "11" and 99,999 gives "120122133"; the
            // value is i itself.
            v.add(new Element(Integer.toString(i, 4), new Integer(i)));
            if (i%10000 == 9999) {
                System.out.print(".");
                System.out.flush();
            }
        }
        System.out.println();
        
        System.out.println("fill");
        Collections.shuffle(v);
        // The arrays already have MAP_SIZE slots, so toArray fills them in place; a shuffle before
        // each copy gives the three arrays different orders of the same elements.
        add = (Element[]) v.toArray(add);
        
        Collections.shuffle(v);
        remove = (Element[]) v.toArray(remove);
        
        Collections.shuffle(v);
        get = (Element[]) v.toArray(get);
        
        System.out.println("start");
        teszt();
    }


    public static void main(String[] args) {
        // Capacity 200,000 with HashMap's default load factor of 0.75 allows 150,000 entries, so
        // the 100,000 puts never trigger a resize.
        new MapTester(new HashMap(MAP_SIZE * 2));
        new MapTester(new TreeMap());
    }

}
