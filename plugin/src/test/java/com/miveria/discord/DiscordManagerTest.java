/*
 * Runs the plugin with its Discord integration enabled but no reachable bot, then drives the
 * manager's message and button handlers with mocked JDA events. A linking command from user 999
 * yields a code that a player enters in game. Later handlers act for that player on the plugin's
 * real listings and economy. For features that post to channels, connect injects a mocked client
 * and sets the enabled flag by reflection, so sent messages can be captured.
 */
package com.miveria.discord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.RETURNS_DEEP_STUBS;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.miveria.AuctionHouse;
import com.miveria.libs.jda.api.JDA;
import com.miveria.libs.jda.api.entities.MessageEmbed;
import com.miveria.libs.jda.api.entities.User;
import com.miveria.libs.jda.api.entities.channel.concrete.PrivateChannel;
import com.miveria.libs.jda.api.entities.channel.concrete.TextChannel;
import com.miveria.libs.jda.api.events.interaction.component.ButtonInteractionEvent;
import com.miveria.libs.jda.api.events.message.MessageReceivedEvent;
import com.miveria.libs.jda.api.requests.restaction.CacheRestAction;
import com.miveria.libs.jda.api.utils.messages.MessageCreateData;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.ArgumentCaptor;

import stub.bukkit.Launcher;
import stub.bukkit.StubPlayer;

/**
 * Discord's service can't be reached, so the bot fails to connect; its handlers get mocked JDA
 * events and work on the plugin's real data and economy.
 */
class DiscordManagerTest {
    @TempDir
    Path dir;
    Launcher launcher;
    DiscordManager discord;

    @BeforeEach
    void start() throws Exception {
        File data = dir.resolve("plugins/AuctionHouse").toFile();
        data.mkdirs();
        // Channel ids the handlers check: 123 for linking commands, 456 for auction posts, 789 for
        // the transaction log. The token can't connect.
        Files.writeString(new File(data, "config.yml").toPath(),
                "discord:\n  enabled: true\n  bot-token: \"not-a-real-token\"\n  linking-channel-id: \"123\"\n"
                        + "  auction-channel-id: \"456\"\n  transaction-log-channel-id: \"789\"\n");
        launcher = Launcher.start("alpha", dir.toFile(), null, getClass().getClassLoader());
        discord = ((AuctionHouse) launcher.getPlugin()).getDiscordManager();
        launcher.run("join Steve");
        launcher.run("join Alex");
    }

    @AfterEach
    void stop() throws Exception {
        launcher.stop();
    }

    private StubPlayer player(String name) {
        return launcher.getServer().getPlayer(name);
    }

    /** A message in the linking channel from user 999; returns what the bot sent by DM. */
    @SuppressWarnings("unchecked")
    private MessageEmbed command(String text) {
        // Deep stubs let chained calls such as getMessage().getContentRaw() be stubbed without
        // mocking each step.
        MessageReceivedEvent event = mock(MessageReceivedEvent.class, RETURNS_DEEP_STUBS);
        User author = mock(User.class);
        PrivateChannel dm = mock(PrivateChannel.class, RETURNS_DEEP_STUBS);
        CacheRestAction<PrivateChannel> open = mock(CacheRestAction.class);
        when(event.getAuthor()).thenReturn(author);
        when(author.getId()).thenReturn("999");
        when(author.openPrivateChannel()).thenReturn(open);
        // queue runs its callback at once with the DM channel, so the reply is sent before
        // onMessageReceived returns and can be verified right after.
        doAnswer(call -> {
            ((Consumer<PrivateChannel>) call.getArgument(0)).accept(dm);
            return null;
        }).when(open).queue(any());
        when(event.getMessage().getContentRaw()).thenReturn(text);
        // Same id as linking-channel-id in the config.
        when(event.getChannel().getId()).thenReturn("123");
        discord.onMessageReceived(event);
        ArgumentCaptor<MessageEmbed> embed = ArgumentCaptor.forClass(MessageEmbed.class);
        // verify fails unless exactly one embed was sent to the DM.
        verify(dm).sendMessageEmbeds(embed.capture());
        return embed.getValue();
    }

    private String link() throws Exception {
        // The link code is the eight word characters after /auctionhouselink in the DM; Steve
        // redeems it in game, binding him to user 999.
        Matcher code = Pattern.compile("/auctionhouselink (\\w{8})").matcher(command("!auctionhouselink").getDescription());
        assertTrue(code.find());
        launcher.run("as Steve auctionhouselink " + code.group(1));
        return code.group(1);
    }

    /** Presses the button on this (Discord's) thread; the purchase itself waits for the server thread. */
    private boolean pressBuy(String auctionId) throws Exception {
        // Button ids take the form buy_ plus the listing id, and the clicking user is 999, the
        // account link() binds.
        ButtonInteractionEvent event = mock(ButtonInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(event.getComponentId()).thenReturn("buy_" + auctionId);
        when(event.getUser().getId()).thenReturn("999");
        ArgumentCaptor<String> reply = ArgumentCaptor.forClass(String.class);
        discord.onButtonInteraction(event);
        // The handler hands the purchase to the server thread, so wait for it before checking for
        // a single reply.
        launcher.getServer().getScheduler().waitIdle();
        verify(event).reply(reply.capture());
        // Any other reply text counts as a refused purchase.
        return reply.getValue().contains("Purchase successful");
    }

    private String listed(String seller, String material, String price) throws Exception {
        // Gives two of the material and lists them; the last key of the auctions section is taken
        // as the new listing's id.
        launcher.run("give " + seller + " " + material + " 2");
        launcher.run("as " + seller + " ah sell " + price);
        var auctions = ((AuctionHouse) launcher.getPlugin()).getAuctionData().getConfigurationSection("auctions");
        List<String> ids = List.copyOf(auctions.getKeys(false));
        return ids.get(ids.size() - 1);
    }

    @Test
    void botCannotConnectButDiscordPartsStart() {
        // The bot can't log in, so Discord stays off, yet the link database file is still created.
        assertNotNull(discord);
        assertFalse(discord.isDiscordEnabled());
        assertTrue(dir.resolve("plugins/AuctionHouse/discord_links.db").toFile().exists());
    }

    @Test
    void linkCodeFromTheBotLinksTheAccountOnce() throws Exception {
        String code = link();
        assertEquals("[AuctionHouse] Your Discord account is now linked.",
                player("Steve").getChat().get(player("Steve").getChat().size() - 1));
        assertEquals(player("Steve").getUniqueId().toString(), discord.getLinkedMinecraftUuid("999"));
        // The code has been used, so Alex's attempt is rejected.
        launcher.run("as Alex auctionhouselink " + code);
        assertEquals("[AuctionHouse] That code is invalid or expired, or an account is already linked.",
                player("Alex").getChat().get(player("Alex").getChat().size() - 1));
    }

    @Test
    void balanceCommandShowsTheLinkedPlayersMoney() throws Exception {
        link();
        launcher.run("money Steve 250");
        // The balance is shown with two decimals.
        assertTrue(command("!auctionhousebalance").getDescription().contains("**Balance:** $250.00"));
    }

    @Test
    void buyButtonBuysForTheLinkedPlayer() throws Exception {
        link();
        launcher.run("money Steve 100");
        String id = listed("Alex", "DIAMOND", "60");
        // Steve pays 60 of his 100 and Alex receives it; the two diamonds land in Steve's hand.
        assertTrue(pressBuy(id));
        assertEquals(40.0, launcher.getEconomy().getBalance(player("Steve")));
        assertEquals(60.0, launcher.getEconomy().getBalance(player("Alex")));
        assertEquals("DIAMOND x2", player("Steve").getInventory().getItemInMainHand().toString());
        // Refused in turn: the listing is already gone, the buyer is the seller, and 1000 exceeds
        // Steve's remaining 40.
        assertFalse(pressBuy(id));
        assertFalse(pressBuy(listed("Steve", "EMERALD", "1")));
        assertFalse(pressBuy(listed("Alex", "APPLE", "1000")));

        // With storage full, the paid item is dropped in the world.
        for (int i = 0; i < 36; i++) player("Steve").getInventory().addItem(new ItemStack(Material.STONE, 64));
        assertTrue(pressBuy(listed("Alex", "EMERALD", "1")));
        assertEquals("[EMERALD x2]", launcher.getServer().getWorld().getDrops().toString());
    }

    /** Stands in for a bot that did connect: the client and the switch that startBot would have left on. */
    private TextChannel connect(String channelId) throws Exception {
        // Only channelId resolves on the mock client; any other id returns null.
        JDA jda = mock(JDA.class);
        TextChannel channel = mock(TextChannel.class, RETURNS_DEEP_STUBS);
        when(jda.getTextChannelById(channelId)).thenReturn(channel);
        Field client = DiscordManager.class.getDeclaredField("jda");
        client.setAccessible(true);
        client.set(discord, jda);
        Field enabled = DiscordManager.class.getDeclaredField("discordEnabled");
        enabled.setAccessible(true);
        enabled.set(discord, true);
        return channel;
    }

    @Test
    void everyPurchaseIsLoggedToTheTransactionChannel() throws Exception {
        // An in-game purchase must post one embed to the log channel naming the buyer, the
        // prettified item name, the seller and the In-Game source.
        TextChannel log = connect("789");
        launcher.run("money Alex 100");
        String id = listed("Steve", "DIAMOND", "60");
        launcher.run("as Alex ah buy " + id);
        ArgumentCaptor<MessageEmbed> embed = ArgumentCaptor.forClass(MessageEmbed.class);
        verify(log).sendMessageEmbeds(embed.capture());
        assertTrue(embed.getValue().getDescription().startsWith("**Alex** purchased **Diamond** x2 from **Steve**"));
        assertTrue(embed.getValue().getDescription().contains("In-Game"));
    }

    @Test
    void auctionEmbedListsActiveListingsWithBuyButtons() throws Exception {
        // Pressing auction_next must post the listing page, with the first listing numbered and
        // its amount shown, plus a buy button whose id carries the listing id.
        TextChannel auctions = connect("456");
        String id = listed("Steve", "DIAMOND", "60");
        ButtonInteractionEvent next = mock(ButtonInteractionEvent.class, RETURNS_DEEP_STUBS);
        when(next.getComponentId()).thenReturn("auction_next");
        discord.onButtonInteraction(next);
        ArgumentCaptor<MessageCreateData> message = ArgumentCaptor.forClass(MessageCreateData.class);
        verify(auctions).sendMessage(message.capture());
        assertTrue(message.getValue().getEmbeds().get(0).getDescription().contains("**1. Diamond** x2"));
        assertTrue(message.getValue().getComponents().get(0).toString().contains("buy_" + id));
    }

    @Test
    void offlineBuyerIsToldAtLoginAndClaims() throws Exception {
        // Steve goes offline before the button purchase, so the item waits. On rejoin the claim
        // notice is his first chat line, and claiming returns the item with its custom name,
        // leaving no pending items.
        link();
        connect("456");
        launcher.run("money Steve 100");
        launcher.run("give Alex DIAMOND 2");
        ItemStack named = player("Alex").getInventory().getItemInMainHand();
        ItemMeta meta = named.getItemMeta();
        meta.setDisplayName("Shiny");
        named.setItemMeta(meta);
        launcher.run("as Alex ah sell 60");
        String id = ((AuctionHouse) launcher.getPlugin()).getAuctionData().getConfigurationSection("auctions").getKeys(false).iterator().next();
        launcher.run("quit Steve");
        assertTrue(pressBuy(id));
        launcher.run("join Steve");
        assertEquals("[AuctionHouse] You have 1 item(s) to claim: /ah claim", player("Steve").getChat().get(0));
        launcher.run("as Steve ah claim");
        assertEquals("DIAMOND x2 \"Shiny\"", player("Steve").getInventory().getItemInMainHand().toString());
        assertEquals(0, discord.getPendingItemCount(player("Steve")));
    }

    @Test
    void linkCommandIsOffWhenDiscordIsOff() throws Exception {
        // While Discord is enabled, the link command doesn't reply that the feature is disabled;
        // after the config turns Discord off and ah reload runs, it does.
        launcher.run("as Steve auctionhouselink ABCD1234");
        assertFalse(player("Steve").getChat().contains("[AuctionHouse] This feature is disabled."));
        File config = dir.resolve("plugins/AuctionHouse/config.yml").toFile();
        Files.writeString(config.toPath(), "discord:\n  enabled: false\n");
        launcher.run("ah reload");
        launcher.run("as Steve auctionhouselink ABCD1234");
        assertEquals("[AuctionHouse] This feature is disabled.",
                player("Steve").getChat().get(player("Steve").getChat().size() - 1));
    }
}
