/* Part of the shop server stand-in (see ShopServer): its issue's endpoints register here. */
package shopserver;

final class OrderApi {

    private OrderApi() {
    }

    static void register(ShopServer server) {
    }
}
