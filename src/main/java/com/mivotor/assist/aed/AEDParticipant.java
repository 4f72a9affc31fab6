/*
 * A participant known to a topic: its integer id and its metadata.
 */
package com.mivotor.assist.aed;

public interface AEDParticipant {
   int getId ();

   AEDMetadata getMetadata ();

}
