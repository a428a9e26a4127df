package com.renroza.salesdiary.combo_cart;

import com.renroza.salesdiary.cart_tertiary.TertiaryProductSelector;

/**
 * The tertiary (consumer sale) product selector opened from the retailer's tertiary order card
 * and from a tertiary order's edit: cart_tertiary.TertiaryProductSelector reads the same arguments
 * (partner_id, territory_id, comment, order_id for an edit) and fills the TertiaryCartObject.
 */
public class TertiaryComboProductSelector extends TertiaryProductSelector {
}
