package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDMetadataImpl;
import com.mivotor.assist.aed.impl.AEDParticipantImpl;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.internal.AEDTopicInternal;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ParticipantListMessageHandler extends AEDMessageHandler {

   public ParticipantListMessageHandler (AEDRootTopic rootTopic) {
      super(rootTopic);
   }

   @Override
   public void onMessageReceived (int topicId, int source, byte[] payload) {

      AEDRootTopic rootTopic = getRootTopic();

      // -1 means no id has been assigned yet. The first list's source becomes our participant id,
      // and later lists keep it.
      if(rootTopic.getParticipantId() == -1) {
    	  rootTopic.setParticipantId(source);
      }

      AEDTopicInternal topic = rootTopic.getTopic(topicId);     
      JSONArray participants =  parseAsJsonArray(payload);
      boolean oldParticipantLeft = false;
      
      // Iterates over a copy because removeParticipant changes the topic's list inside the loop.
      for(AEDParticipant participant : new ArrayList<AEDParticipant>(topic.getParticipants())) {                  

          boolean found = false;
          for ( Object p : participants )
          {
             JSONObject participantData = (JSONObject) p;
             long id =(Long)participantData.get("id");
             if ( id == participant.getId() )
             {
                found = true;
                break;
             }
          }

         // A participant held locally but missing from the server's list has left.
         if(!found) {
        	topic.removeParticipant(participant);
            // The departure of our own previous participant id is not reported to the listener
            
            if(participant.getId() == rootTopic.getOldParticipantId() && topic.isJoined()) {
               // Remembered so that our own entry, added again below, is not announced as a new
               // join.
               oldParticipantLeft = true;
            } else {
            	if ( topic.getListener() != null )
		     	{
		    		topic.getListener().onParticipantLeft(participant, topic);
		        }
            }
         }
      }
       
      // Every listed entry is built as a new object and added to the root; only those the topic
      // does not hold yet are added to it and reported joined, as the join handler does. E.g. held
      // {3,5}, listed {5,7}: 3 is reported left, and 7 is reported joined unless equal to source.
      for ( Object p : participants )
      {
         JSONObject participantData = (JSONObject) p; 
         JSONObject metadata = parseAsJson(((String)participantData.get("metadata")).getBytes());

         long id =(Long)participantData.get("id");
         AEDParticipant aParticipant = new AEDParticipantImpl((int) id, new AEDMetadataImpl(metadata));

         rootTopic.addParticipant(aParticipant);
         if(topic.getParticipants().contains(aParticipant)) {
            continue;
         }
         topic.addParticipant(aParticipant);
         
         if(aParticipant.getId() == rootTopic.getParticipantId() && oldParticipantLeft) {
            continue;
         }
         
         // Skips the entry whose id equals the sender of the list.
         if(topic.getListener() != null && id != source) {
            topic.getListener().onParticipantJoined(aParticipant, topic);
         }    
      }
   }
}
