/*
 * Stages that a player's session passes through between joining and being authenticated.
 */
package xyz.privalia.lightauth.auth;

public enum AuthState {
    UNAUTHED,
    LOGGING_IN,
    WAITING_FOR_OTP,
    REGISTERING_STEP_1,
    REGISTERING_STEP_2,
    AUTHED
}
