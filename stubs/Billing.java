/**
 * Stand-in for the operator's billing service, which is not rebuilt. Every charge answers unpaid;
 * only a test's own call to setPaid changes that.
 */
public final class Billing {

    private static boolean paid = false;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public static boolean charge(String billingId) {
        return paid;
    }
}
