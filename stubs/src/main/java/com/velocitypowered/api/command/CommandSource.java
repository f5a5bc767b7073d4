/*
 * Stand-in for the Velocity API's CommandSource (stubs/): the proxy console, and the base of the
 * stand-in Player. Everything a source is shown is printed as one line that starts with [name] and
 * kept, so tests can read it.
 */
package com.velocitypowered.api.command;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.bossbar.BossBar;
import net.kyori.adventure.sound.Sound;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import net.kyori.adventure.title.Title;

public class CommandSource implements Audience {
    private final String name;
    private final List<String> shown = new CopyOnWriteArrayList<>();
    private final Map<BossBar, BossBar.Listener> bossBarListeners = new ConcurrentHashMap<>();

    public CommandSource(String name) {
        this.name = name;
    }

    /**
     * The console has every permission.
     */
    public boolean hasPermission(String permission) {
        return true;
    }

    @Override
    public void sendMessage(Component message) {
        show("message: " + plain(message));
    }

    @Override
    public void sendActionBar(Component message) {
        show("action bar: " + plain(message));
    }

    @Override
    public void showTitle(Title title) {
        show("title: " + plain(title.title()) + " / " + plain(title.subtitle()));
    }

    @Override
    public void resetTitle() {
        show("title reset");
    }

    /**
     * Prints the bar, then each new name that it is given until it is hidden.
     */
    @Override
    public void showBossBar(BossBar bar) {
        BossBar.Listener listener = new BossBar.Listener() {
            @Override
            public void bossBarNameChanged(BossBar changed, Component oldName, Component newName) {
                show("boss bar: " + plain(newName));
            }
        };
        this.bossBarListeners.put(bar, listener);
        bar.addListener(listener);
        show("boss bar shown: " + plain(bar.name()));
    }

    @Override
    public void hideBossBar(BossBar bar) {
        BossBar.Listener listener = this.bossBarListeners.remove(bar);
        if (listener != null) {
            bar.removeListener(listener);
        }
        show("boss bar hidden: " + plain(bar.name()));
    }

    @Override
    public void playSound(Sound sound) {
        show("sound: " + sound.name().asString());
    }

    /**
     * Stand-in only: prints a line for this source and keeps it.
     */
    public void show(String line) {
        String flat = line.replace("\n", " | ");
        this.shown.add(flat);
        System.out.println("[" + this.name + "] " + flat);
    }

    /**
     * Stand-in only: every line this source was shown, oldest first.
     */
    public List<String> shown() {
        return this.shown;
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }
}
