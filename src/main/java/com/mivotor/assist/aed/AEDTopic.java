/*
 * Public view of one topic in a tree of topics: it sends byte messages, opens subtopics that are
 * handed back through a callback, and exposes its parent, subtopics, participants and join state.
 */
package com.mivotor.assist.aed;

import java.util.List;

public interface AEDTopic {

   void sendMessage (byte[] message);

   int getId ();

   void close (AEDMetadata metadata);

   void openSubtopic (AEDMetadata metadata,
      OnAEDTopicOpenedListener onTopicOpenedListener);

   AEDTopic getParent ();

   AEDMetadata getMetadata ();

   List<AEDParticipant> getParticipants ();

   List<AEDTopic> getSubTopics ();

   void setListener (AEDTopicListener listener);

   void join (AEDMetadata metadata);

   boolean isJoined ();

   void leave (AEDMetadata metadata);

}
