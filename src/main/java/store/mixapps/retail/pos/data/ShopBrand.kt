package store.mixapps.retail.pos.data

/**
 * Branding / GST configuration for the shop.
 */
data class ShopBrand(
    val name:             String  = "",
    val abn:              String  = "",
    val phone:            String  = "",
    val email:            String  = "",
    val address:          String  = "",
    val hours:            String  = "",
    val gstRegistered:    Boolean = true,
    val gstRate:          Double  = 0.10,
    /** When true, prices are GST-inclusive. */
    val pricesIncludeGst: Boolean = true,
    val currency:         String  = "AUD",
    val logoUrl:          String  = "",
    /** ARGB int. */
    val primaryColor:     Int     = 0xFF1565C0.toInt(),
    val accentColor:      Int     = 0xFFE65100.toInt(),
    val invoiceFooter:    String  = ""
)
