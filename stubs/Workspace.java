/*
 * Stand-in backend: restaurants, menus, categories, products, profile, image library and images
 * of api/manager_workspace.php.
 *
 * Shared state (other areas read and change it, in the shapes of stubs/data/workspace.json):
 * restaurants {id, account_id, …}, menus {id, restaurant_id, …}, categories {id, menu_id, …,
 * price_names object}, items {id, category_id, …, image_media {id, source} or null}. Revisions are
 * numbers raised on every save.
 */
import org.json.JSONArray;
import org.json.JSONObject;

final class Workspace {
    static JSONArray restaurants, menus, categories, items;

    static void register() {
        JSONObject seed = Stub.seed("workspace.json");
        restaurants = seed.getJSONArray("restaurants");
        menus = seed.getJSONArray("menus");
        categories = seed.getJSONArray("categories");
        items = seed.getJSONArray("items");
    }
}
