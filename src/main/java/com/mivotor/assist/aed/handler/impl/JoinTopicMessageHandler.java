/*
 * Handles a join notice. The joining participant is registered with the root, and it is built from
 * the payload's metadata only the first time its id is seen. It is then added to the addressed
 * topic, and that topic's listener is told.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDMetadataImpl;
import com.mivotor.assist.aed.impl.AEDParticipantImpl;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.internal.AEDTopicInternal;

import org.json.simple.JSONObject;

public class JoinTopicMessageHandler extends AEDMessageHandler {

   public JoinTopicMessageHandler(AEDRootTopic rootTopic) {
      super(rootTopic);
   }

   @Override
   public void onMessageReceived (int topicId, int source, byte[] payload) {

      AEDRootTopic rootTopic = getRootTopic();

      AEDParticipant participant = rootTopic.getParticipant(source);
      if(participant == null) {
         // The payload's metadata field holds a JSON string, so it is parsed twice: first the
         // outer object, then the text inside that field.
         JSONObject metadata = parseAsJson(((String)parseAsJson(payload).get("metadata")).getBytes());
         participant = new AEDParticipantImpl(source, new AEDMetadataImpl(metadata));
         rootTopic.addParticipant(participant);
      }
      
      // A participant already known to the root is reused as is, so any metadata in a repeated
      // join is ignored.
      AEDTopicInternal topic = getRootTopic().getTopic(topicId);

      // contains uses the participant's equals method. A repeated join for a participant the topic
      // already holds adds nothing and fires no callback.
      if(!topic.getParticipants().contains(participant)) {            
    	 topic.addParticipant(participant);
    	  if(topic.getListener() != null )
         {                     
            topic.getListener().onParticipantJoined(participant, topic);
         }
      }
   }

}
