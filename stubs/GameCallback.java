/**
 * Stand-in for the callback interface of a third-party ad SDK, which is not part of this build.
 * It declares the four callbacks that GameCanvas implements.
 */
public interface GameCallback {
    void refresh();

    void pause();

    void resume();

    void quit();
}
