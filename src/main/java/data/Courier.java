/*
 * A plain holder filled field by field. The numeric cost and payment amount can be set, but only
 * their string forms and the other text fields can be read back.
 */
package data;

/**
 * A shipping offer for one address and quantity, from the shipping_costs answer.
 */
public class Courier {

    private String id;
    private String name;
    /**
     * Kept apart from costStr, so setting one never updates the other.
     */
    private int cost;
    private String costStr;
    private String estimation;
    /**
     * Like cost, it has a separate text form in paymentAmountStr that is set on its own.
     */
    private int paymentAmount;
    private String paymentAmountStr;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCost(int cost) {
        this.cost = cost;
    }

    public String getCostStr() {
        return costStr;
    }

    public void setCostStr(String costStr) {
        this.costStr = costStr;
    }

    public String getEstimation() {
        return estimation;
    }

    public void setEstimation(String estimation) {
        this.estimation = estimation;
    }

    public void setPaymentAmount(int paymentAmount) {
        this.paymentAmount = paymentAmount;
    }

    public String getPaymentAmountStr() {
        return paymentAmountStr;
    }

    public void setPaymentAmountStr(String paymentAmountStr) {
        this.paymentAmountStr = paymentAmountStr;
    }
}
