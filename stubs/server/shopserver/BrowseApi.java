/* Part of the shop server stand-in (see ShopServer): its issue's endpoints register here. */
package shopserver;

final class BrowseApi {

    private BrowseApi() {
    }

    static void register(ShopServer server) {
    }
}
