package example

import java.net.URL
import java.util.ResourceBundle
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.event.EventType
import javafx.fxml.FXML
import javafx.scene.control.Button
import javafx.scene.control.Label
import javafx.scene.layout.VBox
import net.obvivik.fxtended.annotations.binding.BindableProperty
import net.obvivik.fxtended.annotations.binding.PseudoClass
import net.obvivik.fxtended.annotations.binding.Styleable
import net.obvivik.fxtended.annotations.layout.FXMLRoot

import static extension net.obvivik.fxtended.extensions.BindingOperatorExtensions.*

/**
 * A label that counts the button's clicks. Its CSS file (CounterPanel.css) sets the label's caption
 * through the styleable field and shows it in bold green while the count is even.
 */
@FXMLRoot
class CounterPanel extends VBox {

	@BindableProperty int count

	@BindableProperty @PseudoClass("even") boolean even

	@BindableProperty @Styleable("-example-caption") String caption = "Clicks"

	@FXML Label countLabel

	@FXML Button button

	override initialize(URL location, ResourceBundle resources) {
		evenProperty << (countProperty / 2 * 2 == countProperty)
		countLabel.textProperty << captionProperty + countProperty.asString(": %d")
		val EventHandler<ActionEvent> onClick = [setCount(getCount + 1)]
		val Pair<EventType<ActionEvent>, EventHandler<ActionEvent>> click = ActionEvent.ACTION -> onClick
		button >> click
	}

	def String getFullQualifiedName() {
		"example.CounterPanel"
	}
}
