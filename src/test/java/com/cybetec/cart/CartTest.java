/*
 * Exercises the shared Cart against the started template's products: quantities, totals with a
 * coupon and a selected article, removal, and reloading by init. Each test registers a listener
 * that records the boolean of each change, and removes it afterwards.
 */
package com.cybetec.cart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cybetec.NewManager;
import com.cybetec.TestApp;
import com.cybetec.field.FieldManager;
import com.cybetec.field.FieldName;
import com.cybetec.model.data.Data;
import com.cybetec.model.data.Template;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CartTest extends TestApp
{
    private final List<Boolean> mChanges = new ArrayList<Boolean>();
    private final Cart.CartListener mListener = mChanges::add;
    private Cart mCart;
    private Data mPizza;
    private Data mSalad;

    @Before
    public void setUp() throws Exception
    {
        TestApp.start();
        Template model = NewManager.getInstance().getModel();
        mPizza = model.getDataByBaseId("!Pizza");
        mSalad = model.getDataByBaseId("!Salad");
        mCart = Cart.getInstance();
        mCart.addNewCartListener(mListener);
    }

    @After
    public void tearDown()
    {
        // Cart is a singleton, so a listener left registered would go on receiving changes from
        // later tests.
        mCart.removeCartListener(mListener);
    }

    @Test
    public void addsChangesAndRemovesProducts()
    {
        mCart.addProduct(mPizza, "Pizza", "pz", 2);
        mCart.addProduct(mPizza, "Pizza", "pz", 3);
        assertTrue(mCart.incrementProductQuantity("pz"));
        mCart.addProduct(mSalad, "Salad", "sl", 1);
        mCart.setProductQuantity(mCart.getProduct("sl"), 2);

        // A total of 6 means the second add set pz to 3 rather than adding 3: 3 plus one increment
        // is 4 pizzas, plus 2 salads.
        assertEquals(Integer.valueOf(6), mCart.getProductsTotalQuantity());
        assertEquals(200f, mCart.getSubTotalNoDiscount(), 0.001f);
        mCart.setCoupon(new Coupon(30));
        // A coupon of 30 takes the total from 200 to 170.
        assertEquals(170f, mCart.getGrandTotal(), 0.001f);
        assertEquals("30.0", mCart.getCouponDiscount());
        FieldManager.getInstance().selectArticle("!PizzaSize", "!PizzaLarge");
        // After choosing the large size for !PizzaSize, the final total is 250, so it follows the
        // current article selection.
        assertEquals(250f, mCart.getFinalTotal(), 0.001f);

        assertTrue(mCart.decrementProductQuantity("sl"));
        assertTrue(mCart.decrementProductQuantity("sl"));
        assertFalse(mCart.hasProduct("sl"));
        FieldManager.getInstance().getCommonField(FieldName.DONATIONS).setValue("red cross");
        assertTrue(mCart.removeProduct("pz"));

        assertTrue(mCart.isEmpty());
        // Only three changes were reported; the last, when pz left the cart empty, carried true,
        // and emptying the cart also cleared the donation.
        assertEquals(List.of(false, false, true), mChanges);
        assertNull(FieldManager.getInstance().getCommonField(FieldName.DONATIONS).getValue());
        // Clearing an already empty cart returns false; the coupon is reset so it can't reach the
        // next test.
        assertFalse(mCart.clearProducts());
        mCart.setCoupon(null);
    }

    @Test
    public void productsAreKeptAcrossRestarts()
    {
        mCart.addProduct(mPizza, "Pizza", "pz", 2);
        mCart.addProduct(mSalad, "Salad", "sl", 1);

        // init reloads the cart as a restart would, and the products come back with their
        // summaries and data.
        mCart.init();

        assertEquals(Integer.valueOf(3), mCart.getProductsTotalQuantity());
        assertEquals("Pizza", mCart.getProduct("pz").summary);
        assertEquals(mPizza, mCart.getProduct("pz").data);
        assertEquals(100f, mCart.getSubTotal(), 0.001f);
        assertTrue(mCart.clearProducts());
        assertEquals(List.of(false, true), mChanges);
    }
}
