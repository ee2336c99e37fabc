package cg.cz.servercore;

/**
 * One step the server runs at its start.
 */
public interface IStartupAction {
    /**
     * InterruptedException is declared, so an action may wait or sleep.
     */
    void perform() throws InterruptedException;
}
