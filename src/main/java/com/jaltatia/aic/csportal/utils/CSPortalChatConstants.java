/*
 * Groups the string literals for chat commands, chat events, typing state, call identifiers and
 * message fields as shared public static final constants, so all users refer to one spelling; the
 * class holds no state and cannot be instantiated.
 */
package com.jaltatia.aic.csportal.utils;

public class CSPortalChatConstants {

    /**
     * These values are exact, case-sensitive strings, so editing one changes what any matching
     * code accepts, and the compiler will not flag the mismatch.
     */
    public static final String CHATCOMMAND = "command";
    public static final String COMMANDCHATSEND = "chatsend";
    public static final String COMMANDCHATSENDURL = "chatsendurl";
    public static final String COMMANDTYPING = "typing";
    public static final String COMMANDCLOSE = "close";
    public static final String COMMANDOPEN = "open";
    public static final String COMMANDCALLINITIATE = "callinitiate";
    public static final String COMMANDCALLJOIN = "calljoin";
    public static final String COMMANDCALLDISCONNECT = "calldisconnect";
    
    /**
     * Event names mix camelCase and all-lowercase spellings (qpos, ewt, typingstatus); keep each
     * exactly as written.
     */
    public static final String EVENT_CHATRECEIVED = "chatReceived";
    public static final String EVENT_TYPINGSTATUS = "typingstatus";
    public static final String EVENT_CALLINITIATED = "callInitiated";
    public static final String EVENT_CALLCONNECTED = "callConnected";
    public static final String EVENT_CALLDISCONNECTED = "callDisconnected";
    public static final String EVENT_CALLFAILED = "callFailed";
    public static final String EVENT_CALLJOINED = "callJoined";
    public static final String EVENT_CALLREENTERED = "callReentered";
    public static final String EVENT_CALLWRAPPED = "callWrapped";
    public static final String EVENT_QPOS = "qpos";
    public static final String EVENT_PERSONENTERED = "personEntered";
    public static final String EVENT_PERSONLEFT = "personLeft";
    public static final String EVENT_EWT = "ewt";
    public static final String EVENT_URLRECEIVED = "urlReceived";
    

    public static final String TYPINGSTATE = "typingstate";
    /**
     * Typing state is carried as the strings "1" and "0", not as a boolean or number.
     */
    public static final String STATE_TYPING = "1";
    public static final String STATE_NOTTYPING = "0";

    public static final String CALLHANDLE = "callhandle";
    public static final String CALLID = "callid";

    public static final String TIME = "time";
    public static final String MESSAGE = "message";
    public static final String TIMEZONEOFFSET = "timezoneoffset";


    
    /**
     * Private so the class serves only as a holder of constants.
     */
    private CSPortalChatConstants() {
    }
}
