/*
 * Loads small numeric tables stored beside this class. It looks in the jar this class came from
 * or, when that location is not a jar, uses the class's resource lookup. The format is a row count
 * followed by each row's byte length and contents, all read big-endian through DataInputStream.
 * Byte and int tables share one reader, with elementSize choosing the row type. A missing resource
 * or a read error gives null.
 */
package com.rsa.jcm.drbg;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.PrivilegedAction;
import java.security.ProtectionDomain;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ResourceTableLoader {
   /**
    * The file this class was loaded from; openJar yields null when that file cannot be opened as a
    * jar, for example a class directory.
    */
   private static final File codeLocation = getCodeLocation();
   /**
    * This package as a path ending in a slash, such as com/rsa/jcm/drbg/, so jar lookups match the
    * package-relative name that getResourceAsStream resolves.
    */
   private static final String resourcePrefix = ResourceTableLoader.class.getPackage().getName().replace('.', '/').concat("/");

   public static byte[][] loadByteTable(String name) {
      return (byte[][])loadTable(name, 1);
   }

   public static int[][] loadIntTable(String name) {
      return (int[][])loadTable(name, 4);
   }

   // Reads a table of rows, each prefixed by its byte length, from the code jar or the classpath.
   private static Object loadTable(String name, int elementSize) {
      InputStream stream = null;
      JarFile jar = openJar(codeLocation);
      if (jar == null) {
         stream = ResourceTableLoader.class.getResourceAsStream(name);
      } else {
         JarEntry entry = jar.getJarEntry(resourcePrefix + name);

         try {
            // A name the jar does not hold leaves stream null.
            stream = entry == null ? null : jar.getInputStream(entry);
         } catch (IOException e) {
         }
      }

      if (stream == null) {
         if (jar != null) {
            try {
               jar.close();
            } catch (IOException e) {
            }
         }

         return null;
      } else {
         DataInputStream in = new DataInputStream(stream);
         Object[] table;

         try {
            // Counts and lengths are unsigned 16-bit values, so a table has at most 65535 rows of
            // at most 65535 bytes each.
            int rowCount = in.readUnsignedShort();
            Object[] rows;
            if (elementSize == 1) {
               rows = new byte[rowCount][];
            } else {
               rows = new int[rowCount][];
            }

            for(int row = 0; row < rowCount; ++row) {
               int rowLength = in.readUnsignedShort();
               if (elementSize == 1) {
                  ((byte[][])rows)[row] = new byte[rowLength];
                  in.readFully(((byte[][])rows)[row]);
               } else if (elementSize == 4) {
                  // Int rows store a byte length, and dividing by four gives the int count; for
                  // example, 12 bytes make three ints.
                  rowLength /= 4;
                  int[] values = new int[rowLength];

                  for(int index = 0; index < rowLength; ++index) {
                     values[index] = in.readInt();
                  }

                  ((int[][])rows)[row] = values;
               }
            }

            table = rows;
         } catch (EOFException e) {
            // A stream that ends early gives null rather than a partial table.
            return null;
         } catch (IOException e) {
            return null;
         } finally {
            // The stream and the jar are closed on every path, including the early returns above.
            try {
               stream.close();
            } catch (IOException e) {
            }

            try {
               if (jar != null) {
                  jar.close();
               }
            } catch (IOException e) {
            }

         }

         return table;
      }
   }

   private static File getCodeLocation() {
      return (File)AccessController.doPrivileged(new PrivilegedAction() {
         @Override
         public Object run() {
            ProtectionDomain domain = ResourceTableLoader.class.getProtectionDomain();
            if (domain != null) {
               CodeSource source = domain.getCodeSource();
               return new File(source.getLocation().getPath());
            } else {
               return null;
            }
         }
      });
   }

   private static JarFile openJar(File file) {
      if (file == null) {
         return null;
      } else {
         try {
            return new JarFile(file, false);
         } catch (IOException e) {
            return null;
         }
      }
   }
}
