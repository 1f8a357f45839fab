/*
 * Stand-in backend: the menu JSON import (menu_editor.php import_ki_data and
 * menu_json_import.php apply_product_images).
 */
final class MenuImport {
    static void register() {
    }
}
