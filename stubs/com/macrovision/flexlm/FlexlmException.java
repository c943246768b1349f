// Stand-in for the licensing library's exception, a library that is not to be had here.
package com.macrovision.flexlm;

/**
 * Declares no constructors, so in this stub it carries no message.
 */
public class FlexlmException extends Exception {
}
