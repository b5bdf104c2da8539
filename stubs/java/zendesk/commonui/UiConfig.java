/*
 * Stand-in for the Zendesk SDK's screen configuration (com.zendesk:support), which no registry
 * here serves.
 */
package zendesk.commonui;

public interface UiConfig {
}
