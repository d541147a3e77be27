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
            this.game.prepareBattle();
            // Reached only if prepareBattle returns normally; an exception leaves battleLoadStage
            // unchanged.
            this.game.battleLoadStage = 3;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
