/*
 * Runs one level, with a GameTicker set as the renderer so that each update advances the player
 * along Y in short time substeps. Each substep moves the player and fires scenery triggers on
 * entering a new whole tile. It also lifts the player on a sine arc driven by progress, culls and
 * spawns obstacles in the shared obstacles list, and tests collisions, where a hit calls win().
 * Score is derived from the distance travelled.
 */
package dorverex.pixel1;

import app.ui.GameApp;
import app.ui.LevelState;
import app.ui.Logger;
import app.ui.Shape;
import app.ui.Vector3;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PixelGame extends LevelState {
    Random random = new Random();
    class GameTicker extends Shape {
        Vector3 position = new Vector3(0, 0, 0);
        /**
         * Runs from 0 to 1 at 0.002 per ms, so a full arc lasts 500 ms; height is sin(pi*progress)
         * times speed.
         */
        float progress = 0;
        long lastTime;
        /**
         * This is the arc height, not forward speed; forward speed is the stepLength passed to
         * update.
         */
        float speed = 0.7f;
        float spacing = 1;
        int maxObstacles = 2;

        public void tick() {
            // Units per ms grow with distance: posY 0 gives 0.001, posY 50 gives 0.0015, and from
            // 100 on it stays at 0.002.
            float stepLength = Math.min(1, posY / 100) * 0.001f + 0.001f;
            long dt = Math.min(25, System.currentTimeMillis() - lastTime);
            // физика разделяется на шаги, а так как есть интеграция - шаги нужны еще и для точности
            int steps = (int)(dt / (1000 / 300));
            // Elapsed time is capped at 25 ms, and 1000 / 300 is the integer 3, so dt 25 gives 8
            // steps of 3 ms and the leftover 1 ms is dropped. Below 3 ms no step runs and lastTime
            // is kept, so that time carries into the next tick.
            long remainDt = dt;
            for (int i = 0; i < steps; i++) {
                update(stepLength,  Math.min(remainDt, dt / steps));
                remainDt -= (dt / steps);
            }
            ((GameActivity)GameApp.getEngine()).hud.value = score;
        }

        @Override
        public void update() {
            tick();
        }
        public void update(float speed, long dt) {
            // lastTime is refreshed even while stopped or won, so time spent stopped is not
            // replayed later.
            lastTime = System.currentTimeMillis();
            if (!isPlaying() || won)
                return;
            float y = position.getY() + speed * dt;
            // Crossing into a new whole tile fires its triggers once, e.g. posY 4.98 moving to
            // 5.01 gives mark 5, which is greater than 4.
            int mark = (int)y;
            // отметить тайл на который мы въехали так, чтобы если в него въезжают 3 раза,
            // только первый проигрывал эффект
            if (mark > (int)posY) {
                markTriggered(mark);
            }
            position.setY(y);
            posY = y;
            position.setZ((float)Math.sin(Math.PI * progress) * this.speed);
            progress = Math.min(1, progress + 0.002f * dt);
            spawnObstacles();
            score = (int)(position.getY() * 10);
        }

        /**
         * Takes the gap from the last obstacle to the spawn point 2 ahead. Spawning is allowed
         * only for gaps in [0.18, 0.2) or of at least 0.8, e.g. a gap of 1 is clear and 0.5 is
         * not.
         */
        boolean isClear(float bottom) {
            if (bottom < 0.18)
                return false;
            if (bottom >= 0.2 && bottom < 0.8)
                return false;
            return true;
        }

        void spawnObstacles() {
            // At most the oldest obstacle is dropped per step, once the player is more than 1 unit
            // past it. Obstacles are appended at rising positions, so index 0 is the oldest.
            if (!obstacles.isEmpty() && (position.getY() - obstacles.get(0).position) > 1) {
                obstacles.remove(0);
            }
            if (!obstacles.isEmpty() && obstacles.get(obstacles.size() - 1) != null) {
                if (isClear(posY+2-obstacles.get(obstacles.size()-1).position)) {
                    int count = 0;
                    for (Obstacle ob : obstacles) {
                        if (ob.position > position.getY() + 2 - spacing)
                            count += 1;
                    }
                    if (count < maxObstacles) {
                        if (random.nextInt(100) == 0) {
                            obstacles.add(new Obstacle(position.getY() + 2));
                        }
                    }
                }
            } else {
                // если ни одного препятствия нету сразу спавним один
                obstacles.add(new Obstacle(position.getY() + 2));
            }
            for (Obstacle obstacle : obstacles) {
                // Height Z counts toward the distance, so a raised player can pass over an
                // obstacle; under 0.3, the pixel masks decide.
                double distance = (float) Math.hypot(obstacle.position - position.getY(), position.getZ());
                // и игрок, и препятстривя расположены в привязке к ленте, расстояние между ними - это скалярное расстояние
                if (distance < 0.3) {
                    // если дистанция меньше чем размер спрайта препятствия, все равно нет гарантии, что они пересечны
                    // поэтом проверка пересечения масок
                    if (((GameScene) GameApp.getEngine().getGameView().renderer.gameRenderer).player.hits(obstacle)) {
                        win();
                        break;
                    }
                }
            }
        }
    }
    class Obstacle {
        Integer score;
        float position;
        Obstacle(float position) {
            this.position = position;
        }
    }
    ArrayList<Obstacle> obstacles = new ArrayList<Obstacle>();
    void prepare(int level) {
    }
    /**
     * InputHandler casts renderer to GameTicker, so the renderer has to stay a GameTicker.
     */
    PixelGame(int level) {
        super(level);
        Logger.logDebug("", "new game" + level);
        maxDelay = 0;
        renderer = new GameTicker();
        prepare(this.level);
    }
    /**
     * Row i of triggerMarks and triggers belongs to the i-th Scenery value, so both need a row for
     * each value. The sound plays only on the first hit of the first mark.
     */
    void markTriggered(int y) {
        List<Scenery> sceneries = Scenery.all;
        for (int i = 0; i < sceneries.size(); i++) {
            int[] numbers = GameActivity.triggerMarks[i];
            boolean[] triggers = GameActivity.triggers[i];
            // 3 момента, когда пля зажигается
            if (numbers[0] == y) {
                if (!triggers[0])
                    GameApp.getEngine().getAudioController().playSoundWithVolume(GameActivity.triggerSound, 0.5f, 1);
                triggers[0] = true;
            }
            if (numbers[1] == y) {
                triggers[1] = true;
            }
            if (numbers[2] == y) {
                triggers[2] = true;
            }
        }
    }
    @Override
    public void win() {
        // The guard keeps onGameEnd from running again after a win.
        if (won)
            return;
        GameActivity.onGameEnd();
        super.win();
    }
}
