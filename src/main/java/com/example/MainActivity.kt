/*
 * Hosts the app's Compose UI. The activity gets an AppViewModel, shows each value from its
 * uiMessage flow as a short Toast, and draws AppScreens inside the theme. AppScreens keeps the
 * selected tab in saveable state and swaps between ProductList, ChatList and TrashBin. Each of
 * these collects view-model StateFlows and hands its rows to ItemList. ItemList shows one line of
 * text for an empty list and otherwise a padded LazyColumn whose items take keys and content types
 * from the com.example.ui helpers.
 */
package com.example

import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.model.ChatMessage
import com.example.data.model.Product
import com.example.ui.ChatItemContentType
import com.example.ui.ChatItemDefaultContentType
import com.example.ui.ChatItemKey
import com.example.ui.ChatMessageContent
import com.example.ui.DashboardItemContentTypeAt
import com.example.ui.DashboardItemDefaultContentType
import com.example.ui.DashboardItemKeyAt
import com.example.ui.DashboardProductItemContent
import com.example.ui.Screen
import com.example.ui.TrashBinItemContent
import com.example.ui.TrashBinItemDefaultContentType
import com.example.ui.TrashBinTransactionContent
import com.example.ui.TrashCustomerCard
import com.example.ui.theme.MyApplicationTheme
import com.example.ui.viewmodel.AppViewModel

/** The start: the screens that have content so far (products, chat, trash bin) under one tab row. */
class MainActivity : ComponentActivity() {
    /**
     * viewModels() scopes the instance to this activity, so it outlives configuration changes and
     * every screen below shares the same one.
     */
    val viewModel: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MyApplicationTheme {
                // Keyed on Unit, so the collector starts once when this composition enters and is
                // cancelled when the composition is disposed.
                LaunchedEffect(Unit) {
                    viewModel.uiMessage.collect { Toast.makeText(this@MainActivity, it, Toast.LENGTH_SHORT).show() }
                }
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    AppScreens(viewModel)
                }
            }
        }
    }
}

/**
 * List order is the tab order, and TabRow derives its selected index from a screen's position
 * here.
 */
private val tabs = listOf(Screen.DASHBOARD to "داشبورد کالاها", Screen.CHAT to "گفتگو", Screen.BACKUP to "سطل بازیافت")

@Composable
private fun AppScreens(viewModel: AppViewModel) {
    // rememberSaveable keeps the chosen tab across activity recreation; a fresh start opens the
    // product dashboard.
    var screen by rememberSaveable { mutableStateOf(Screen.DASHBOARD) }
    Column {
        // indexOfFirst gives the position of the current screen in tabs, for example CHAT gives 1
        // and BACKUP gives 2.
        TabRow(selectedTabIndex = tabs.indexOfFirst { it.first == screen }) {
            tabs.forEach { (tab, label) ->
                Tab(selected = screen == tab, onClick = { screen = tab }, text = { Text(label) })
            }
        }
        // Any screen value other than CHAT and BACKUP falls through to the product list.
        when (screen) {
            Screen.CHAT -> ChatList(viewModel)
            Screen.BACKUP -> TrashBin(viewModel)
            else -> ProductList(viewModel)
        }
    }
}

@Composable
private fun ProductList(viewModel: AppViewModel) {
    // collectAsState recomposes this list each time the products flow emits a new list.
    val products = viewModel.products.collectAsState().value
    // Keys come from product ids, so a row keeps its item state when the list is reordered or
    // changed.
    val keyAt = DashboardItemKeyAt({ (it as Product).id }, products)
    ItemList(products.isEmpty(), "کالایی ثبت نشده است.") {
        // When keyAt yields null the item index itself becomes the key, so every item still gets
        // one.
        items(products.size, key = { keyAt(it) ?: it }, contentType = DashboardItemContentTypeAt(DashboardItemDefaultContentType, products)) {
            Card(modifier = Modifier.fillMaxWidth()) { DashboardProductItemContent(products[it]) }
        }
    }
}

@Composable
private fun ChatList(viewModel: AppViewModel) {
    val messages = viewModel.chatMessages.collectAsState().value
    // With no signed-in user, messages are compared against the name "system", so messages sent as
    // "system" are drawn as one's own.
    val me = viewModel.currentUser.collectAsState().value?.username ?: "system"
    val keyAt = ChatItemKey({ (it as ChatMessage).id }, messages)
    ItemList(messages.isEmpty(), "پیامی وجود ندارد.") {
        items(messages.size, key = { keyAt(it) ?: it }, contentType = ChatItemContentType(ChatItemDefaultContentType, messages)) {
            val msg = messages[it]
            // A message counts as one's own when its sender string equals that name; own messages
            // get the primary colour and the rest secondaryContainer.
            val isMe = msg.sender == me
            // fillMaxWidth(0.85f) caps each bubble at 85% of the row width.
            Surface(
                color = if (isMe) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.secondaryContainer,
                shape = RoundedCornerShape(12.dp),
                modifier = Modifier.fillMaxWidth(0.85f)
            ) {
                Column { ChatMessageContent(isMe, msg) }
            }
        }
    }
}

@Composable
private fun TrashBin(viewModel: AppViewModel) {
    val context = LocalContext.current
    val customers = viewModel.deletedCustomers.collectAsState().value
    val transactions = viewModel.deletedTransactions.collectAsState().value
    val records = viewModel.recycleBinItems.collectAsState().value
    val active = viewModel.customersWithBalance.collectAsState().value
    // Id-to-name map for labelling deleted transactions. On a shared id the deleted customer's
    // name wins, because + lets the right-hand map override the left.
    val names = active.associate { it.id to it.name } + customers.associate { it.id to it.name }
    // The empty text appears only when all three lists are empty at once.
    ItemList(customers.isEmpty() && transactions.isEmpty() && records.isEmpty(), "سطل بازیافت خالی است.") {
        // The letter prefixes c, t and j keep the three groups' keys apart in one LazyColumn:
        // customer 5 is "c5" and transaction 5 is "t5".
        items(customers.size, key = { "c${customers[it].id}" }, contentType = { TrashBinItemDefaultContentType(customers[it]) }) {
            Card(modifier = Modifier.fillMaxWidth()) { Column { TrashCustomerCard(customers[it], viewModel, context) } }
        }
        items(transactions.size, key = { "t${transactions[it].id}" }, contentType = { TrashBinItemDefaultContentType(transactions[it]) }) {
            val tx = transactions[it]
            // A transaction whose customerId is in neither map shows the fixed fallback label
            // instead of a name.
            Card(modifier = Modifier.fillMaxWidth()) { Column { TrashBinTransactionContent(tx, names[tx.customerId] ?: "نامشخص", viewModel, context) } }
        }
        // These records have no id here, so they are keyed by fileName.
        items(records.size, key = { "j${records[it].fileName}" }, contentType = { TrashBinItemDefaultContentType(records[it]) }) {
            Card(modifier = Modifier.fillMaxWidth()) { Column { with(TrashBinItemContent(records[it], viewModel, context)) { Content() } } }
        }
    }
}

@Composable
private fun ItemList(empty: Boolean, emptyText: String, content: LazyListScope.() -> Unit) {
    // The caller decides emptiness, so the LazyColumn is not composed at all when there is nothing
    // to show.
    if (empty) {
        Text(emptyText, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
    } else {
        // Rows sit 8 dp apart inside 12 dp of padding. The content lambda runs in LazyListScope
        // and only adds item blocks.
        LazyColumn(
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
            content = content
        )
    }
}
