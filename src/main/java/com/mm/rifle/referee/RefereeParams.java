package com.mm.rifle.referee;

/**
 * Handed to a request: its host is resolved through {@link RefereeHostResolver}.
 */
public class RefereeParams {
}
