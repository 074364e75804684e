/*
 * Exercises the view model's product and category actions: adding, updating and soft-deleting
 * products, bulk price changes by category, and adding categories. Each action reports to the user
 * with a message read back from app.messages. Success callbacks are counted so that refusals can
 * be told apart from successes. State is read either from the products and categories StateFlows
 * after idleUntil or straight from the repository, including getAllProductsUnfiltered to see
 * soft-deleted rows. The last test launches MainActivity and checks how the dashboard draws
 * products with and without a readable image.
 */
package com.example

import android.graphics.Bitmap
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import com.example.data.model.Product
import com.example.ui.viewmodel.AppViewModel
import com.example.ui.viewmodel.addCategoryFor
import com.example.ui.viewmodel.addProduct
import com.example.ui.viewmodel.deleteProduct
import com.example.ui.viewmodel.updateProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

/** Products and categories. */
@RunWith(RobolectricTestRunner::class)
class ProductsTest {
    /**
     * Only the dashboard test uses this rule, and it launches the activity itself.
     */
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun addUpdateAndSoftDeleteProduct() = TestApp().use { app ->
        val vm = app.vm
        // Counts success callbacks only. A refused call never runs its callback, so the total must
        // equal the number of accepted actions.
        var done = 0
        // A blank name is refused before anything is stored; only the message is produced.
        vm.await { addProduct(" ", "x", 1, 0, null) { done++ } }
        vm.await { addProduct(" شیر ", " لبنیات ", 45000, 40000, null) { done++ } }
        idleUntil { vm.products.value.size == 1 }
        val p = vm.products.value.single()
        // The name and category are stored trimmed, and the prices as Long.
        assertEquals(listOf("شیر", "لبنیات", 45000L, 40000L), listOf(p.name, p.category, p.salePrice, p.prevPrice))
        vm.updateProduct(p.copy(name = " ", salePrice = 1))
        // The blank-name update adds only the third message, so waiting on the count is enough to
        // know it has finished.
        idleUntil { app.messages.size == 3 }
        // The refused update left the stored price at 45000.
        assertEquals(45000L, vm.await { repository.getProductById(p.id) }!!.salePrice)
        vm.updateProduct(p.copy(salePrice = 50000, lastUpdated = 1)) { done++ }
        idleUntil { vm.products.value.single().salePrice == 50000L }
        // The lastUpdated of 1 passed in is not kept; the update stamps a newer value.
        assertTrue(vm.products.value.single().lastUpdated > 1)
        vm.await { deleteProduct(products.value.single()) { done++ } }
        idleUntil { vm.products.value.isEmpty() }
        // Delete only flags the row. It disappears from products, but the unfiltered list still
        // holds it with the same id and its last price.
        val stored = vm.await { repository.getAllProductsUnfiltered() }.single()
        assertEquals(listOf(p.id, true, 50000L), listOf(stored.id, stored.isDeleted, stored.salePrice))
        assertEquals(3, done)
        assertEquals(
            listOf("لطفاً نام محصول را وارد کنید.", "محصول با موفقیت ثبت شد.", "لطفاً نام محصول را وارد کنید.",
                "محصول با موفقیت بروزرسانی شد.", "محصول با موفقیت حذف شد."), app.messages
        )
    }

    @Test fun bulkPriceChangeRulesAndRefusals() = TestApp().use { app ->
        val vm = app.vm
        vm.await {
            repository.insertProduct(Product(name = "a", category = "Dairy", salePrice = 12340, prevPrice = 1))
            repository.insertProduct(Product(name = "b", category = "dairy", salePrice = 999))
            repository.insertProduct(Product(name = "c", category = "نان", salePrice = 5000))
            repository.insertProduct(Product(name = "d", category = "Dairy", salePrice = 7000, isDeleted = true))
        }
        var done = 0
        // Runs one bulk change and joins its job so the rows are written. It then maps each
        // product name to (salePrice, prevPrice). A changed product keeps its old sale price as
        // prevPrice, and the deleted d is never touched.
        fun bulk(category: String, percent: Double, up: Boolean, zeros: Int): Map<String, Pair<Long, Long>> {
            vm.await { bulkUpdatePrices(category, percent, up, zeros) { done++ }.join() }
            return vm.await { repository.getAllProductsUnfiltered() }.associate { it.name to (it.salePrice to it.prevPrice) }
        }
        // +10% in DAIRY (any case), rounded to 100: 13574 → 13600, 1098.9 → 1100
        assertEquals(mapOf("a" to (13600L to 12340L), "b" to (1100L to 999L), "c" to (5000L to 0L), "d" to (7000L to 0L)), bulk("DAIRY", 10.0, true, 2))
        // -12.5% on every product not deleted, no rounding step: 962.5 → 963
        assertEquals(mapOf("a" to (11900L to 13600L), "b" to (963L to 1100L), "c" to (4375L to 5000L), "d" to (7000L to 0L)), bulk("همه", 12.5, false, 0))
        // -150% never goes below 0
        assertEquals(0L to 4375L, bulk("نان", 150.0, false, 1)["c"])
        // A 0% change is refused: nothing changes, and the invalid-percent message is given
        // instead of a success.
        val unchanged = bulk("نان", 0.0, true, 0)
        // A category with no products is also refused and leaves every price as it was, so both
        // maps are equal.
        assertEquals(unchanged, bulk("ابزار", 5.0, true, 0))
        assertEquals(0L to 4375L, unchanged["c"])
        // Only the three accepted bulk changes ran the callback.
        assertEquals(3, done)
        // Success messages carry the number of changed products: 2 for Dairy (a and b, not the
        // deleted d), 3 for all live products, and 1 for c.
        assertEquals(
            listOf("تغییر قیمت گروهی با موفقیت روی 2 کالا اعمال شد.", "تغییر قیمت گروهی با موفقیت روی 3 کالا اعمال شد.",
                "تغییر قیمت گروهی با موفقیت روی 1 کالا اعمال شد.", "لطفاً درصد معتبری وارد کنید.",
                "هیچ محصولی در این دسته جهت تغییر قیمت یافت نشد."), app.messages
        )
    }

    @Test fun addCategoryRefusesBlankAndDuplicates() = TestApp().use { app ->
        app.vm.await { addCategoryFor(this, " "); addCategoryFor(this, " Dairy "); addCategoryFor(this, "dairy ") }
        idleUntil { app.vm.categories.value.isNotEmpty() }
        assertEquals(listOf("Dairy"), app.vm.await { repository.getAllCategoriesDirect() }.map { it.name })
        assertEquals(listOf("لطفاً نام دسته‌بندی را وارد کنید.", "دسته‌بندی جدید ثبت شد.", "این دسته‌بندی قبلاً ثبت شده است."), app.messages)
    }

    @Test fun dashboardShowsProductsWithThumbnails() {
        launchMain().use { scenario ->
            showProducts(scenario)
        }
    }

    private fun showProducts(scenario: ActivityScenario<MainActivity>) {
        lateinit var vm: AppViewModel
        scenario.onActivity { vm = it.viewModel }
        // A real 8×8 PNG in the app's files directory serves as a readable image; the second
        // product points at a path that does not exist.
        val image = File(vm.getApplication<android.app.Application>().filesDir, "milk.png")
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        vm.await {
            addProduct("شیر", "لبنیات", 45000, 40000, image.absolutePath) {}
            addProduct("نان", "نانوایی", 3000, 3000, "/missing.png") {}
            addProduct("ماست", "لبنیات", 9000, 0, null) {}
        }
        idleUntil { vm.products.value.size == 3 }
        // The third product is deleted before the screen is checked, so it must not show.
        vm.await { deleteProduct(products.value.first { it.name == "ماست" }) {} }
        idleUntil { vm.products.value.size == 2 }
        compose.waitForIdle()
        // A product with a readable image shows it, with the product name as its content
        // description.
        compose.onNodeWithContentDescription("شیر").assertExists()
        compose.onNodeWithText("۴۵,۰۰۰ تومان").assertExists()
        // Both the sale price and the previous price appear, in Persian digits with the toman
        // suffix.
        compose.onNodeWithText("۴۰,۰۰۰ تومان").assertExists()
        compose.onNodeWithContentDescription("نان").assertDoesNotExist()
        // Without a readable image, no described image is shown; a node holding only the first
        // letter of the name appears instead.
        compose.onNodeWithText("ن", useUnmergedTree = true).assertExists()
        compose.onNodeWithText("۳,۰۰۰ تومان").assertExists()
        compose.onNodeWithText("ماست").assertDoesNotExist()
    }
}
