/*
 * Stand-in for the Sonora update server (leitor.example), which can't be had here: a tiny local
 * HTTP server that serves one manifest file, read again on every request, at any path.
 * Start: java stubs/ServidorAtualizacoes.java [porta] [arquivo]  (0 picks a free port)
 * It prints "porta N" once it listens on 127.0.0.1.
 */
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ServidorAtualizacoes {
    public static void main(String[] args) throws Exception {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        Path arquivo = Path.of(args.length > 1 ? args[1] : "stubs/manifesto.txt");
        HttpServer servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", porta), 0);
        servidor.createContext("/", troca -> {
            byte[] corpo = Files.readAllBytes(arquivo);
            troca.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            troca.sendResponseHeaders(200, corpo.length);
            try (OutputStream saida = troca.getResponseBody()) {
                saida.write(corpo);
            }
        });
        servidor.start();
        System.out.println("porta " + servidor.getAddress().getPort());
    }
}
