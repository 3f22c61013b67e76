/*
 * Converts an ItemStack array to a Base64 string and back through Bukkit's object streams. The
 * length is written first so that fromBase64 can size the array before reading. Null slots are
 * written as objects and keep their positions; for example, a three-slot array with an empty
 * middle comes back with index 1 null.
 */
package xyz.privalia.lightauth.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Base64;

import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/** Item arrays as Base64 text for the database: the length, then every slot, empty ones as null. */
public final class SerializationUtil {
    private SerializationUtil() {}

    public static String toBase64(ItemStack[] items) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeInt(items.length);
            for (ItemStack item : items) {
                out.writeObject(item);
            }
        } catch (IOException e) {
            // I/O errors, including a failure to write an item, become unchecked, so callers need
            // no throws clause.
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static ItemStack[] fromBase64(String data) {
        try (BukkitObjectInputStream in = new BukkitObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(data)))) {
            // A string that toBase64 did not make fails here: invalid Base64 throws
            // IllegalArgumentException from the decoder, and invalid stream content throws an
            // IOException.
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (ItemStack) in.readObject();
            }
            return items;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
