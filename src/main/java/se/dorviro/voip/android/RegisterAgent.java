package se.dorviro.voip.android;

/**
 * Registers the account with its SIP server and reports the outcome to its RegisterAgentListener.
 */
public class RegisterAgent {
}
