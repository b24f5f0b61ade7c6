/*
 * Works out which SSL/TLS protocol versions this provider offers and parses caller-supplied
 * protocol names into sorted lists of ProtocolVersion. At class load it reads a system property of
 * allowed names, or falls back to a built-in set, into protocolNames. It then builds the default,
 * enabled and supported lists according to the ProtocolConstants mode. Each construction from
 * names runs parseVersions, then normalizeNames (aliases and duplicates), then toVersions (mode
 * limits and validation), then the constructor (sorting and bounds). A parse failure recorded in
 * initError makes every later construction throw, including the three built during class loading.
 */
package com.ibm.jsse2;

import java.security.AccessController;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

import sun.security.action.GetPropertyAction;

final class ProtocolList {

   /**
    * May be null, so every debug print first checks it and then asks Debug.isOn for a specific
    * option.
    */
   static final Debug debug;
   /**
    * Becomes true whenever the property is present and non-empty, even if its contents were
    * rejected.
    */
   private static boolean restricted;
   /**
    * Kept sorted by the constructor, which floorVersion and the min/max fields depend on.
    */
   private final ArrayList<ProtocolVersion> protocols;
   final ProtocolVersion minVersion;
   final ProtocolVersion maxVersion;
   final ProtocolVersion firstVersion;
   /**
    * Names allowed by the property, or the built-in fallback; filterSupported matches against
    * these exactly, with case counting.
    */
   private static ArrayList<String> protocolNames;
   /**
    * Set during class loading; once non-null, the constructor throws this same exception object on
    * every call.
    */
   private static IllegalArgumentException initError;
   private static ProtocolList defaultProtocols;
   private static ProtocolList enabledProtocols;
   private static ProtocolList supportedProtocols;
   private static final String[] strings;

   static {
      // A 28-entry string table; the rest of the class reads messages and keys from it by index,
      // so it must be filled before anything below runs.
      String[] values = new String[28];
      values[0] = decode(prepareKey(""));
      values[1] = decode(prepareKey(""));
      values[2] = decode(prepareKey(""));
      values[3] = decode(prepareKey(""));
      values[4] = decode(prepareKey(""));
      values[5] = decode(prepareKey(""));
      values[6] = decode(prepareKey(""));
      values[7] = decode(prepareKey(""));
      values[8] = decode(prepareKey(""));
      values[9] = decode(prepareKey(""));
      values[10] = decode(prepareKey(""));
      values[11] = decode(prepareKey(""));
      values[12] = decode(prepareKey(""));
      values[13] = decode(prepareKey(""));
      values[14] = decode(prepareKey(""));
      values[15] = decode(prepareKey(""));
      values[16] = decode(prepareKey(""));
      values[17] = decode(prepareKey(""));
      values[18] = decode(prepareKey(""));
      values[19] = decode(prepareKey(""));
      values[20] = decode(prepareKey(""));
      values[21] = decode(prepareKey(""));
      values[22] = decode(prepareKey(""));
      values[23] = decode(prepareKey(""));
      values[24] = decode(prepareKey(""));
      values[25] = decode(prepareKey(""));
      values[26] = decode(prepareKey(""));
      values[27] = decode(prepareKey(""));
      strings = values;

      debug = Debug.getInstance(decode(prepareKey("")));
      restricted = false;
      protocolNames = new ArrayList<>();
      initError = null;

      // Run through doPrivileged so the read succeeds even when the calling code itself lacks
      // property permission under a security manager.
      String property = AccessController.doPrivileged(new GetPropertyAction(strings[27]));

      if (debug != null && Debug.isOn(decode(prepareKey("")))) {
         System.out.println(decode(prepareKey("")) + property);
      }

      // An absent or empty property leaves the built-in defaults below in place.
      if (property != null && property.length() != 0) {
         // a quoted property value is unwrapped first
         if (property.charAt(0) == '"' && property.charAt(property.length() - 1) == '"') {
            property = property.substring(1, property.length() - 1);
         }

         String[] names = property.split("");

         for (int index = 0; index < names.length; ++index) {
            names[index] = names[index].trim();

            try {
               // Used only for validation; an unknown name throws here and is then recorded rather
               // than added.
               ProtocolVersion.valueOf(names[index]);
               protocolNames.add(names[index]);
            } catch (IllegalArgumentException e) {
               // Each bad name overwrites initError, so only the last rejected name appears in the
               // message. The loop continues, and valid names are still collected.
               initError = new IllegalArgumentException(strings[26] + names[index] + strings[25], e);
            }
         }

         // In TLS 1.0-only mode, SSL20Hello and SSL30 are rejected even when they are valid names.
         if (initError == null && ProtocolConstants.isTls10Only()) {
            for (String name : protocolNames) {
               if (ProtocolVersion.SSL20Hello.name.equals(name) || ProtocolVersion.SSL30.name.equals(name)) {
                  initError = new IllegalArgumentException(strings[23] + name + strings[24]);
               }
            }
         }

         restricted = true;
      } else if (ProtocolConstants.isTls10Only()) {
         protocolNames.add(ProtocolVersion.TLS10.name);
      } else {
         protocolNames.add(ProtocolVersion.SSL30.name);
         protocolNames.add(ProtocolVersion.TLS10.name);
         protocolNames.add(ProtocolVersion.TLS11.name);
         protocolNames.add(ProtocolVersion.TLS12.name);
      }

      // Branches are checked in precedence order: TLS 1.0-only, then level 1 or a nonzero TLS 1.2
      // mode (TLS 1.2 only), then level 2 (TLS 1.0 to 1.2), then all four versions. Only the last
      // branch shares one object between default and enabled. If filterSupported finds no overlap
      // with protocolNames it returns null, and the constructor then throws through parseVersions.
      // For example, a property listing only TLS 1.1 under level 1 gives null for {TLS12}. Any
      // exception here surfaces as ExceptionInInitializerError.
      if (ProtocolConstants.isTls10Only()) {
         defaultProtocols = new ProtocolList(new String[]{ProtocolVersion.TLS10.name});
         enabledProtocols = new ProtocolList(new String[]{ProtocolVersion.TLS10.name});
         supportedProtocols = new ProtocolList(filterSupported(new String[]{ProtocolVersion.TLS10.name}));
      } else if (ProtocolConstants.getProtocolLevel() == 1 || ProtocolConstants.getTls12Mode() != 0) {
         defaultProtocols = new ProtocolList(new String[]{ProtocolVersion.TLS12.name});
         enabledProtocols = new ProtocolList(new String[]{ProtocolVersion.TLS12.name});
         supportedProtocols = new ProtocolList(filterSupported(new String[]{ProtocolVersion.TLS12.name}));
      } else if (ProtocolConstants.getProtocolLevel() == 2) {
         defaultProtocols = new ProtocolList(new String[]{ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name});
         enabledProtocols = new ProtocolList(new String[]{ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name});
         supportedProtocols = new ProtocolList(filterSupported(new String[]{ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name}));
      } else {
         defaultProtocols = new ProtocolList(new String[]{ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name});
         enabledProtocols = defaultProtocols;
         supportedProtocols = new ProtocolList(filterSupported(new String[]{ProtocolVersion.SSL30.name, ProtocolVersion.TLS10.name, ProtocolVersion.TLS11.name, ProtocolVersion.TLS12.name}));
      }

      if (debug != null && Debug.isOn(decode(prepareKey("")))) {
         System.out.println(decode(prepareKey("")) + defaultProtocols);
         System.out.println(decode(prepareKey("")) + enabledProtocols);
         System.out.println(decode(prepareKey("")) + supportedProtocols);
      }
   }

   /**
    * parseVersions runs before the delegated constructor body, so a null array fails before
    * initError is checked.
    */
   ProtocolList(String[] names) {
      this(parseVersions(names));
   }

   ProtocolList(ArrayList<ProtocolVersion> versions) {
      if (initError != null) {
         throw initError;
      }

      // The given list itself is stored and sorted in place; it is not copied.
      this.protocols = versions;

      // A list holding only SSL20Hello is refused, because that entry on its own names no real
      // protocol.
      if (this.protocols.size() == 1 && this.protocols.contains(ProtocolVersion.SSL20Hello)) {
         throw new IllegalArgumentException(strings[8]);
      }

      if (this.protocols.size() != 0) {
         // After sorting, the first element is the lowest version and the last the highest. For
         // example, [TLS12, TLS10] becomes [TLS10, TLS12], so min is TLS10 and max is TLS12.
         Collections.sort(this.protocols);
         this.minVersion = this.protocols.get(0);
         this.maxVersion = this.protocols.get(this.protocols.size() - 1);
         this.firstVersion = this.protocols.get(0);
         return;
      }

      // An empty list uses NONE for all three bounds rather than null.
      this.minVersion = ProtocolVersion.NONE;
      this.maxVersion = ProtocolVersion.NONE;
      this.firstVersion = ProtocolVersion.NONE;
   }

   /**
    * Two passes over the input. The first rejects nulls and records whether an all-versions alias
    * appears; alias expansion for three entries happens only when ProtocolConstants.expandAliases
    * is set. The second pass adds explicit names and smaller aliases. Order of first appearance is
    * kept, and contains checks prevent duplicates.
    */
   private static ArrayList<String> normalizeNames(String[] names) {
      ArrayList<String> list = new ArrayList<>();
      boolean addAll = false;

      for (int index = 0; index < names.length; ++index) {
         String name = names[index];

         if (name == null) {
            throw new IllegalArgumentException(strings[15]);
         }

         if (name.equalsIgnoreCase(strings[17])) {
            addAll = true;
         }

         if (name.equalsIgnoreCase(strings[16]) || name.equalsIgnoreCase(strings[18]) || name.equalsIgnoreCase(strings[10])) {
            if (ProtocolConstants.expandAliases) {
               addAll = true;
            }
         }
      }

      // The alias adds all four versions before any explicit names, so they lead the list in
      // ascending order.
      if (addAll) {
         if (!list.contains(ProtocolVersion.SSL30.name)) {
            list.add(ProtocolVersion.SSL30.name);
         }

         if (!list.contains(ProtocolVersion.TLS10.name)) {
            list.add(ProtocolVersion.TLS10.name);
         }

         if (!list.contains(ProtocolVersion.TLS11.name)) {
            list.add(ProtocolVersion.TLS11.name);
         }

         if (!list.contains(ProtocolVersion.TLS12.name)) {
            list.add(ProtocolVersion.TLS12.name);
         }
      }

      for (int index = 0; index < names.length; ++index) {
         String name = names[index];

         if (name.equalsIgnoreCase(ProtocolVersion.SSL30.name) || name.equalsIgnoreCase(ProtocolVersion.TLS10.name) || name.equalsIgnoreCase(ProtocolVersion.TLS11.name) || name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
            // The name is added in the caller's spelling, so the contains check compares
            // case-sensitively against that spelling.
            if (!list.contains(name)) {
               list.add(name);
            }
         } else if (name.equalsIgnoreCase(strings[20])) {
            if (!list.contains(ProtocolVersion.TLS10.name)) {
               list.add(ProtocolVersion.TLS10.name);
            }
         } else if (name.equalsIgnoreCase(strings[12])) {
            if (!list.contains(ProtocolVersion.SSL30.name)) {
               list.add(ProtocolVersion.SSL30.name);
            }

            if (!list.contains(ProtocolVersion.TLS10.name)) {
               list.add(ProtocolVersion.TLS10.name);
            }
         } else if (name.equalsIgnoreCase(strings[9])) {
            if (!list.contains(ProtocolVersion.SSL30.name)) {
               list.add(ProtocolVersion.SSL30.name);
            }

            if (!list.contains(ProtocolVersion.TLS10.name)) {
               list.add(ProtocolVersion.TLS10.name);
            }

            if (!list.contains(ProtocolVersion.TLS11.name)) {
               list.add(ProtocolVersion.TLS11.name);
            }

            if (!list.contains(ProtocolVersion.TLS12.name)) {
               list.add(ProtocolVersion.TLS12.name);
            }
         } else if (!name.equalsIgnoreCase(strings[19])) {
            throw new IllegalArgumentException(name + strings[14]);
         }
      }

      if (!list.contains(ProtocolVersion.SSL30.name)) {
         return list;
      }

      // SSL 3.0 is removed only when disableSSLv3 is set.
      if (!ProtocolConstants.disableSSLv3) {
         return list;
      }

      if (debug != null && Debug.isOn(strings[21])) {
         System.out.println(strings[11]);
      }

      boolean removed = list.remove(ProtocolVersion.SSL30.name);
      // Throws only when SSL 3.0 was the sole result. For example, an input of just the SSL30 name
      // with SSL 3.0 disabled gives [SSL30], which becomes [] and then an exception.
      if (list.size() == 0 && removed) {
         throw new IllegalArgumentException(strings[13]);
      }

      return list;
   }

   private static ArrayList<ProtocolVersion> toVersions(ArrayList<String> names) {
      ArrayList<ProtocolVersion> versions = new ArrayList<>();

      for (int index = 0; index < names.size(); ++index) {
         String name = names.get(index);

         if (name == null) {
            throw new IllegalArgumentException(strings[4]);
         }

         // Mode limits are checked before general validity and compare names exactly, not ignoring
         // case.
         if (ProtocolConstants.isTls10Only()) {
            if (!name.equals(ProtocolVersion.TLS10.name)) {
               throw new IllegalArgumentException(strings[6]);
            }
         } else if (ProtocolConstants.getTls12Mode() != 0) {
            if (!name.equals(ProtocolVersion.TLS12.name)) {
               throw new IllegalArgumentException(strings[2]);
            }
         } else if (ProtocolConstants.getProtocolLevel() == 1) {
            if (!name.equals(ProtocolVersion.TLS12.name)) {
               throw new IllegalArgumentException(strings[3]);
            }
         } else if (ProtocolConstants.getProtocolLevel() == 2) {
            if (!name.equals(ProtocolVersion.TLS10.name) && !name.equals(ProtocolVersion.TLS11.name) && !name.equals(ProtocolVersion.TLS12.name)) {
               throw new IllegalArgumentException(strings[5]);
            }
         }

         if (!name.equalsIgnoreCase(ProtocolVersion.SSL30.name) && !name.equalsIgnoreCase(ProtocolVersion.TLS10.name) && !name.equalsIgnoreCase(ProtocolVersion.TLS11.name) && !name.equalsIgnoreCase(ProtocolVersion.TLS12.name)) {
            throw new IllegalArgumentException(name + strings[7]);
         }

         // valueOf is called once to test membership and once more to add, so a repeated version
         // is kept only once.
         if (!versions.contains(ProtocolVersion.valueOf(name))) {
            versions.add(ProtocolVersion.valueOf(name));
         }
      }

      return versions;
   }

   private static ArrayList<ProtocolVersion> parseVersions(String[] names) {
      if (names == null) {
         throw new IllegalArgumentException(strings[22]);
      }

      return toVersions(normalizeNames(names));
   }

   boolean containsVersion(ProtocolVersion version) {
      // SSL20Hello is never reported as contained, whatever the list holds.
      if (version == ProtocolVersion.SSL20Hello) {
         return false;
      }

      return this.protocols.contains(version);
   }

   Collection<ProtocolVersion> getProtocols() {
      // Returns the internal list object, so changes made by callers affect this instance.
      return this.protocols;
   }

   // highest listed version not above the given one, or null
   ProtocolVersion floorVersion(ProtocolVersion version) {
      ProtocolVersion floor = null;

      // Stops at the first entry above the given version, which is correct only because the list
      // is sorted. For example, [TLS10, TLS12] with TLS11 gives TLS10; a version below every entry
      // gives null.
      for (ProtocolVersion candidate : this.protocols) {
         if (candidate.version > version.version) {
            return floor;
         }

         floor = candidate;
      }

      return floor;
   }

   synchronized String[] getProtocolNames() {
      Vector<String> names = new Vector<>();

      for (ProtocolVersion version : this.protocols) {
         // Switches on the wire version number (major byte times 256 plus minor), so 768 to 771
         // are SSL 3.0 through TLS 1.2. Any other entry, such as SSL20Hello or NONE, is left out
         // of the result.
         switch (version.version) {
         case 768:
            names.add(ProtocolVersion.SSL30.name);
            break;
         case 769:
            names.add(ProtocolVersion.TLS10.name);
            break;
         case 770:
            names.add(ProtocolVersion.TLS11.name);
            break;
         case 771:
            names.add(ProtocolVersion.TLS12.name);
            break;
         default:
            break;
         }
      }

      return names.toArray(new String[0]);
   }

   @Override
   public String toString() {
      return this.protocols.toString();
   }

   /**
    * Returns the shared static instances, so callers receive the same object each time.
    */
   static ProtocolList forMode(boolean enabled) {
      if (enabled) {
         return enabledProtocols;
      }

      return supportedProtocols;
   }

   public boolean equivalentTo(ProtocolList other) {
      // Set equality: order and duplicates are ignored, so [TLS10, TLS12] is equivalent to [TLS12,
      // TLS10].
      return this.protocols.containsAll(other.protocols) && other.protocols.containsAll(this.protocols);
   }

   static boolean supportsProtocols(ProtocolList list, boolean enabled) {
      boolean result;
      if (enabled) {
         // The list passed in must be non-null, because equivalentTo reads its protocols field.
         result = enabledProtocols.equivalentTo(list);
      } else {
         result = supportedProtocols.equivalentTo(list);
      }

      return result;
   }

   static ProtocolList getDefault() {
      return defaultProtocols;
   }

   static boolean isRestricted() {
      return restricted;
   }

   /**
    * Keeps input order and matches names exactly against protocolNames.
    */
   public static String[] filterSupported(String[] names) {
      ArrayList<String> list = new ArrayList<>();

      for (String name : names) {
         if (protocolNames.contains(name)) {
            list.add(name);
         }
      }

      // Returns null rather than an empty array when nothing matches; callers passing the result
      // to the constructor therefore get an IllegalArgumentException.
      if (list.size() == 0) {
         if (debug != null && Debug.isOn(strings[1])) {
            System.out.println(strings[0]);
         }

         return null;
      }

      String[] result = new String[list.size()];

      for (int index = 0; index < result.length; ++index) {
         result[index] = list.get(index);
      }

      return result;
   }

   // masks the first character of a one-character string; longer strings pass through
   private static char[] prepareKey(String value) {
      char[] chars = value.toCharArray();
      int length;

      // The loop body runs only once: both branches leave it, either by returning early or by
      // falling through to the mask.
      do {
         length = chars.length;
         if (length != 1) {
            return chars;
         }
      } while (length == 0);

      chars[0] = (char) (chars[0] ^ 0xc);
      return chars;
   }

   // xors each character with a key that cycles over five values
   private static String decode(char[] chars) {
      int index = 0;

      while (index < chars.length) {
         int key;
         switch (index % 5) {
         case 0:
            key = 39;
            break;
         case 1:
            key = 17;
            break;
         case 2:
            key = 20;
            break;
         case 3:
            key = 43;
            break;
         default:
            key = 12;
            break;
         }

         chars[index] = (char) (chars[index] ^ key);
         ++index;
      }

      // The decoded result is interned, so identical table entries share one String instance.
      return new String(chars).intern();
   }

}
