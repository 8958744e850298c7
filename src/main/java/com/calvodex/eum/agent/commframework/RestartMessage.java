/*
 * Empty checked exception type with no fields or message of its own.
 */
package com.calvodex.eum.agent.commframework;

class RestartMessage extends Exception {
}
