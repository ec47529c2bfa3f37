/*
 * Defines three public string constants that name registration states, each with a distinct
 * camel-case value for use as a key.
 */
package kr.co.solrolor.darkm;

/**
 * Registration status에 대한 상수 정의
 */
public class QuickstartPreferences {

    public static final String REGISTRATION_GENERATING    = "registrationGenerating";
    public static final String REGISTRATION_READY         = "registrationReady";
    public static final String REGISTRATION_COMPLETE      = "registrationComplete";
}
