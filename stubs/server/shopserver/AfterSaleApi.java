/* Part of the shop server stand-in (see ShopServer): its issue's endpoints register here. */
package shopserver;

final class AfterSaleApi {

    private AfterSaleApi() {
    }

    static void register(ShopServer server) {
    }
}
