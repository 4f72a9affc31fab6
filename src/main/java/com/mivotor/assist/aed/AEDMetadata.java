/*
 * Exposes string metadata as a set of keys plus a lookup of each key's value.
 */
package com.mivotor.assist.aed;

import java.util.Set;

public interface AEDMetadata {
   Set<String> getKeys ();

   String getValue (String key);
}
