/*
 * Implements every AED topic callback as a no-op, so a topic given this listener has its
 * participant, subtopic and message events received and discarded; it holds no state.
 */
package com.mivotor.assist.sdk.aed.impl;

import com.mivotor.assist.aed.AEDParticipant;
import com.mivotor.assist.aed.AEDTopic;
import com.mivotor.assist.aed.AEDTopicListener;

public class AssistAEDParticipantJoinedListener implements AEDTopicListener
{

    @Override
    public void onParticipantJoined(AEDParticipant participant, AEDTopic topic)
    {
        //do nothing
    }

    @Override
    public void onParticipantLeft(AEDParticipant participant, AEDTopic topic)
    {
        //do nothing
        
    }

    @Override
    public void onSubtopicOpened(AEDTopic subtopic)
    {
        //do nothing
    }

    @Override
    public void onSubtopicClosed(AEDTopic subtopic)
    {
        //do nothing
    }
    
    /**
     * Message bytes are ignored, neither stored nor forwarded.
     */
    @Override
    public void onMessageReceived(byte[] message, AEDParticipant participant, AEDTopic topic)
    {
        
    }

}
