// Stand-in for the game (client or server) whose JVM loads the updater with -javaagent: it only says that it started.
public class Game {
    public static void main(String[] args) {
        System.out.println("Game started");
    }
}
