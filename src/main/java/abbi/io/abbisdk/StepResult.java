/*
 * Marker type for step outcomes; the player casts them to ViewState or ConditionResult.
 */
package abbi.io.abbisdk;

public interface StepResult {}
