/*
 * Delivers a message payload to the addressed topic's listener together with the sending
 * participant, which is looked up by id in the root.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.internal.AEDTopicInternal;

public class SendMessageMessageHandler extends AEDMessageHandler {

   public SendMessageMessageHandler(AEDRootTopic aed) {
      super(aed);
   }

   @Override
   public void onMessageReceived (int topicId, int source, byte[] payload) {

      AEDRootTopic rootTopic = getRootTopic();
      AEDTopicInternal topic = rootTopic.getTopic(topicId);
      // The sender is not checked. If the root does not know its id, the listener receives
      // whatever getParticipant returns for it.
      AEDParticipant participant = rootTopic.getParticipant(source);

      // With no listener set, the message is dropped; it is neither queued nor retried.
      if (topic.getListener() != null)
      {
         topic.getListener().onMessageReceived(payload, participant, topic);
      }
   }

}
