/*
 * Event callbacks for a topic; the handlers call the parent topic's listener for subtopic changes
 * and the topic's own listener for participants and messages.
 */
package com.mivotor.assist.aed;

public interface AEDTopicListener {
   void onSubtopicOpened (AEDTopic subtopic);

   void onSubtopicClosed (AEDTopic subtopic);

   void onParticipantJoined (AEDParticipant participant,
      AEDTopic topic);

   void onParticipantLeft (AEDParticipant participant, AEDTopic topic);

   void onMessageReceived (byte[] payload, AEDParticipant source,
      AEDTopic topic);

}
