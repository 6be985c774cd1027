/*
 * Loads input.properties from the working directory, prints each key and value followed by a blank
 * line, and then writes the same entries unchanged to output_no.properties with a header comment
 * that holds the current date.
 */
package tests;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

/**
 * Lit les chaines de input.properties, affiche chaque clé et sa valeur,
 * puis les réécrit dans output_no.properties.
 */
public class Translate {

    public static void main(String[] args) throws Exception {
        Properties p = new Properties();
        try (FileInputStream in = new FileInputStream("input.properties")) {
            p.load(in);
        }
        // Entries come out in hash table order, not in file order.
        for (Map.Entry<?, ?> e : p.entrySet()) {
            System.out.println(e.getKey());
            // The cast holds because load stores only strings.
            String value = (String)e.getValue();
            System.out.println(value);
            System.out.println();            
        }
        try (FileOutputStream out = new FileOutputStream("output_no.properties")) {
            p.store(out, "Maskinoversat " + new Date());
        }
    }
}
