/*
 * Handles an open notice for a new subtopic. The payload gives the new topic's id and its
 * metadata, and the sender becomes its owner. The topic is registered with the root and linked
 * under the topic the message was addressed to. If this client sent it, the parent's
 * callbackForSubtopic runs; otherwise the parent's listener hears onSubtopicOpened.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDMetadataImpl;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.internal.AEDTopicInternal;

import org.json.simple.JSONObject;

public class OpenTopicMessageHandler extends AEDMessageHandler {

   public OpenTopicMessageHandler(AEDRootTopic rootTopic) { 
      super(rootTopic);
   }

   @Override
   public void onMessageReceived (int topicId, int source, byte[] metadata) {
      
      System.out.println("OpenTopicMessageHandler onMessageReceived: topicId:"+topicId+"sourceId: "+source);
      AEDRootTopic rootTopic = getRootTopic();

      JSONObject payload = parseAsJson(metadata);
      AEDTopicInternal parentTopic = rootTopic.getTopic(topicId);
      AEDParticipant owner = rootTopic.getParticipant(source);

      // toString followed by a reparse accepts the field either as a nested JSON object or as a
      // JSON string, since a String's toString is the string itself.
      JSONObject subtopicMetadata = parseAsJson(payload.get("metadata").toString().getBytes()); 
      // json-simple returns JSON integers as Long, hence the cast and intValue.
      AEDTopicInternal aTopic = rootTopic.createTopic(((Long)payload.get("id")).intValue(),owner, parentTopic,  new AEDMetadataImpl(subtopicMetadata ));
      
      rootTopic.addTopic(aTopic);
      parentTopic.addSubtopic(aTopic);

      // Comparing the source with this client's participant id separates its own opens from those
      // of others, so each open is reported by exactly one of the two paths.
      if(source == rootTopic.getParticipantId() ) {
         parentTopic.callbackForSubtopic(aTopic);
      } else {
    	 if(parentTopic.getListener() != null) {
        	 parentTopic.getListener().onSubtopicOpened(aTopic);
         }
      } 
   } 
}
