package dorverex.pixel1;

import java.util.Arrays;
import java.util.List;

enum Scenery {
    // и 5 пейзажей. Динозавры, Лес, Пальмы, Пустыня, Саванна
    Dinos("Dinos"),
    Les("Les"),
    Palms("Palms"),
    Desert("Desert"),
    Savanna("Savanna")
    ;

    Scenery(String s) {
    }

    /**
     * The order of values() fixes the index i used for GameActivity.triggerMarks and triggers.
     */
    static List<Scenery> all = Arrays.asList(Scenery.values());
}
