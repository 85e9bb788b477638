package com.brirenex.ji.license;

import org.springframework.context.MessageSource;

/**
 * Stand-in for the base of the server's licence check aspects (licence library, not to be had):
 * holds the message source the aspects read their licence messages from.
 */
public class LicenseCheckAspect {

    private MessageSource messageSource;

    public MessageSource getMessageSource() {
        return messageSource;
    }

    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }
}
