package cg.cz.servercore;

/**
 * Creates a start-up action; null when there is nothing to run.
 */
public interface IStartupActionFactory {
    /**
     * A composite skips a factory that throws or returns null.
     */
    IStartupAction create();
}
