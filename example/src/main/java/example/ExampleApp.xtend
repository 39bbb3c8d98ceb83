package example

import javafx.scene.Scene
import javafx.stage.Stage
import net.obvivik.fxtended.annotations.app.App

/** Shows a CounterPanel in a window. */
@App
class ExampleApp {

	override start(Stage stage) {
		stage.title = "fxtended example"
		stage.scene = new Scene(new CounterPanel)
		stage.show
	}
}
