package mobi.renrodor.skyeye.data.base;

/**
 * Created before each URL is saved; it holds no state of its own.
 */
public class AppInitializer {
}
