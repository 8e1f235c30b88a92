package game;

/**
 * Runs the stage loader (MainCanvas state 3) until its step reaches 100.
 */
class LoadThread extends Thread {
    public void run() {
        while (MainCanvas.loadStep < 100) {
            MainCanvas.advanceStateMachine();
        }
    }
}
