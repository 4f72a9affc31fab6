/*
 * Reconciles the subtopics of the addressed topic against an incoming list of topics, and marks
 * that topic joined. Known subtopics absent from the list are unlinked and reported closed. Listed
 * ones that are still present and joined are joined again. Listed ids the root does not know are
 * created, registered, linked and reported opened. The message's source is stored as this client's
 * participant id.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.impl.AEDMetadataImpl;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.internal.AEDTopicInternal;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class TopicListMessageHandler extends AEDMessageHandler {

   public TopicListMessageHandler(AEDRootTopic aed) {
      super(aed);
   }

   @Override
   public void onMessageReceived (int topicId, int source, byte[] payload) {

      System.out.println("TopicListMessageHandler onMessageReceived topicId="+topicId);
      AEDRootTopic rootTopic = getRootTopic();
      // The id is overwritten by every topic list, whatever value it held before.
      rootTopic.setParticipantId(source);

      AEDTopicInternal parentTopic = rootTopic.getTopic(topicId);
      // Set before any callback below runs, so listeners already see the parent as joined.
      parentTopic.setJoined(true);
      JSONArray topics = parseAsJsonArray(payload);
      System.out.println("TopicListMessageHandler json topicList"+topics.toJSONString());
      
      
      System.out.println("parentTopic.getSubTopics() count"+parentTopic.getSubTopics().size());
      if(!parentTopic.getSubTopics().isEmpty()) {
	      // Iterates over a copy because removeSubtopic below changes the parent's subtopic list
	      // while the loop runs.
	      for(AEDTopic aSubtopic : new ArrayList<AEDTopic>(parentTopic.getSubTopics())) {
	    	 System.out.println("aSubtopic"+aSubtopic.getId());
	         boolean found = false;
	         for ( Object t : topics )
	         {
	            JSONObject topic = (JSONObject) t;
	            int id =((Long) topic.get("id")).intValue();

	            if( aSubtopic.getId() == id) {
	               found = true;
	               // A listed subtopic already marked joined gets join called again with empty
	               // metadata; one that is not joined is left alone.
	               if( aSubtopic.isJoined()) {
	            	  aSubtopic.join(new AEDMetadataImpl());
	               }
	               break;
	            }         
	         }
	         // A subtopic missing from the list is treated as closed: it is unlinked from its parent
	         // and from the root's id lookup, so a reused id is created afresh.
	         if(!found) {
	        	parentTopic.removeSubtopic(aSubtopic);
	        	rootTopic.removeTopic(aSubtopic.getId());
	        	System.out.println("topic "+parentTopic.getId()+" listener is:"+parentTopic.getListener());
	            if(parentTopic.getListener() != null ) {
	            	System.out.println("TopicListMessageHandler calling onSubtopicClosed"+parentTopic.getListener());
	            	parentTopic.getListener().onSubtopicClosed(aSubtopic);
	            }
	         }
	      }   
      }
      
      
      // Second pass over the list. For example, with held subtopics {2,4} and the list {4,6}: 2
      // was closed above, 4 is kept, and 6 is created here and reported opened.
      for ( Object t : topics )
      {
         JSONObject topic = (JSONObject) t; 
         int id =((Long) topic.get("id")).intValue();
         // The lookup covers every topic the root holds, so an id already registered anywhere is
         // not created or linked again here.
         AEDTopicInternal aTopic = rootTopic.getTopic(id);

         if(aTopic==null) {
            // The owner is resolved only among participants the root already knows, by the list
            // entry's owner id.
            AEDParticipant owner = rootTopic.getParticipant(((Long)topic.get("owner")).intValue());
            JSONObject md = parseAsJson(topic.get("metadata").toString().getBytes());                                   
            aTopic = rootTopic.createTopic(id, owner, parentTopic, new AEDMetadataImpl(md));

            rootTopic.addTopic(aTopic);
            parentTopic.addSubtopic(aTopic);

            // Only newly created topics reach the listener; listed topics that were already known
            // fire no open event.
            if(parentTopic.getListener() != null) {
            	parentTopic.getListener().onSubtopicOpened(aTopic);
            }                    
         }
      }
      

   }

}
