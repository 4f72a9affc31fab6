/*
 * Handles a leave notice. The participant is removed from the addressed topic if the root still
 * knows that topic, and the topic's listener is told; a leave from topic id 0 also drops the
 * participant from the root's registry.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.internal.AEDTopicInternal;

public class LeaveTopicMessageHandler extends AEDMessageHandler {

   public LeaveTopicMessageHandler(AEDRootTopic rootTopic) { 
      super(rootTopic);
   }

   @Override
   public void onMessageReceived (int topicId, int source, byte[] disconnectMetadata) {

      AEDRootTopic rootTopic = getRootTopic();

      AEDTopicInternal topic = rootTopic.getTopic(topicId);
      AEDParticipant participant = rootTopic.getParticipant(source);

      // A topic id the root no longer holds is skipped instead of being dereferenced.
      if(topic !=null ) {
               
    	 topic.removeParticipant(participant);
         if(topic.getListener() != null )
         {            
        	topic.getListener().onParticipantLeft(participant, topic);
         }
      }      

      // Only a leave from topic id 0 removes the participant from the root; leaving any other
      // topic keeps it registered for use in other topics.
      if(topicId == 0) {
    	 rootTopic.removeParticipant(source);
      }
   }

}
