/**
 * Thread that, for data of at most 5120 bytes, calls SaveStore.begin with the name, then clear and
 * write on the owner, and prints report; larger data is ignored.
 */
final class StorageWriter extends Thread {
    private final byte[] data;
    private final String name;
    private final SaveStore owner;

    StorageWriter(SaveStore owner, byte[] data, String name) {
        this.owner = owner;
        this.data = data;
        this.name = name;
    }

    public final void run() {
        if (this.data.length <= 5120) {
            SaveStore.begin(this.owner, this.name);
            SaveStore.clear(this.owner);
            SaveStore.write(this.owner, this.data);
            System.out.println(SaveStore.report(this.owner));
        }
    }
}
