/*
 * Possible outcomes of a payment attempt, including a provider that still needs setup.
 */
package store.mixapps.retail.pos.payments

enum class PaymentStatus { APPROVED, DECLINED, CANCELLED, ERROR, NEEDS_SETUP }
