public class GameThread extends Thread {
    BattleScreen game;
    int delay;

    public GameThread(BattleScreen game, int delay) {
        this.game = game;
        this.delay = delay;
        (new Thread(this)).start();
    }

    public void run() {
        try {
            this.game.restartBattle();
            // Reached only if restartBattle returns normally; an exception leaves mapLoaded
            // unchanged.
            this.game.mapLoaded = 3;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
