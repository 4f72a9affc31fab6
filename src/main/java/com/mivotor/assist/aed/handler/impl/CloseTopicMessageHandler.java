/*
 * Handles a close notice for a topic. A topic with no parent is the root, so the whole root
 * disconnects; otherwise the closed subtopic is unlinked from its parent and from the root's id
 * lookup, and then the parent's listener is told.
 */
package com.mivotor.assist.aed.handler.impl;

import com.mivotor.assist.aed.handler.AEDMessageHandler;
import com.mivotor.assist.aed.internal.AEDRootTopic;
import com.mivotor.assist.aed.internal.AEDTopicInternal;

public class CloseTopicMessageHandler extends AEDMessageHandler{

   public CloseTopicMessageHandler(AEDRootTopic rootTopic) {
      super(rootTopic);
   }

   @Override
   public void onMessageReceived (int topicId, int source, byte[] metadata) {

      System.out.println("CloseTopicMessageHandler onMessageReceived: topicId="+topicId);
      AEDRootTopic rootTopic = getRootTopic();
      // The id must be registered with the root, because the result is dereferenced without a null
      // check.
      AEDTopicInternal closedTopic = rootTopic.getTopic(topicId);

      AEDTopicInternal parentTopic = (AEDTopicInternal) closedTopic.getParent();

      if(parentTopic == null ) {
         System.out.println("Disconnected rootTopic");
         rootTopic.disconnect();
      } else {
         System.out.println("removing subtopic - closedTopic"+closedTopic.getId());
         // Both removals happen before the callback, so the listener already sees the parent
         // without this subtopic, and a later lookup of the id finds nothing.
         parentTopic.removeSubtopic(closedTopic);
         rootTopic.removeTopic(closedTopic.getId());
    	 
         if (parentTopic.getListener() != null )
         {
        	 System.out.println("alerting listener subtopic closed: "+closedTopic.getId());
        	 parentTopic.getListener().onSubtopicClosed(closedTopic);
         }

      }

   }

}
