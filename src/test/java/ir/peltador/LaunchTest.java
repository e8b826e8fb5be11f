package ir.peltador;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LaunchTest extends AppTest {
    @Test
    public void firstActivityReachesHomeWithTheShopCatalog() {
        HomeActivity home = launch();
        String screen = shownText(home.getWindow().getDecorView());
        System.out.println(screen);
        assertTrue(screen.contains("لوازم خانگی"));
    }
}
